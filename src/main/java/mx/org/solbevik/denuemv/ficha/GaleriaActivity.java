/*
 * Shows a list of image URLs as a swipeable full-screen gallery with a strip of thumbnails.
 * onCreate reads startIndex and urls from the launching intent, puts one ImageFragment per URL
 * into GaleriaPagerAdapter, attaches a CirclePageIndicator and opens the pager at startIndex. A
 * horizontal RecyclerView backed by MiniGaleriaAdapter shows the thumbnails. Scrolling the pager
 * highlights the matching thumb, and tapping a thumb jumps the pager to it. Pages and thumbnails
 * share the controlsVisible flag through toggleControls, and the controls hide by themselves two
 * seconds after creation.
 */
package mx.org.solbevik.denuemv.ficha;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.imaging.blur.BlurUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.analytics.google.ScreenTracker;

public class GaleriaActivity  extends AppCompatActivity {

    ViewPager pager;
    ActionBar actionBar;
    RecyclerView recyclerView;
    RelativeLayout miniGallery;
    int startIndex = 0;
    ArrayList<String> urls;
    boolean controlsVisible = true;
    GaleriaPagerAdapter pagerAdapter;
    MiniGaleriaAdapter miniAdapter;

    /**
     * Walks the tree depth first: each view's background drawable loses its callback, and every
     * child is cleared before its parent removes all of its children.
     */
    private void clearViewTree(View view) {
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clearViewTree(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Thumbnail taps pass their adapter position here, and it matches the page index because pages
     * and thumbnails are both built from urls in the same order.
     */
    public void goToPage(int position) {
        pager.setCurrentItem(position);
    }

    public boolean isControlsVisible() {
        return controlsVisible;
    }

    /**
     * Each call flips the flag, so calls alternate between hiding and showing. The strip only
     * fades to alpha 0 and stays in the layout, so it still gets taps; MiniGaleriaAdapter checks
     * isControlsVisible and turns such a tap into a toggle back on instead of a page change.
     */
    public void toggleControls() {
        controlsVisible = !controlsVisible;

        if (controlsVisible) {
            miniGallery.animate().alpha(1f).setDuration(500);
            actionBar.show();
        } else {
            miniGallery.animate().alpha(0f).setDuration(500);
            actionBar.hide();
        }

    }

    /**
     * Holds the page fragments in the order they were added. getItem(int) returns the fragment at that
     * position and getCount() returns their count.
     */
    public class GaleriaPagerAdapter extends FragmentPagerAdapter {

        /**
         * Receives every fragment that addFragment adds, in the same order as fragmentList.
         */
        private ArrayList<Fragment> fragmentCache = new ArrayList<>();
        /**
         * Backs getItem and getCount, so the pager's page at index i is the i-th fragment added.
         */
        List<Fragment> fragmentList = new ArrayList<>();

                public GaleriaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        /**
         * onCreate adds every page here before it calls pager.setAdapter, so the pager sees the
         * full count from the start.
         */
        public void addFragment(Fragment fragment){
            fragmentList.add(fragment);
            fragmentCache.add(fragment);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppThemeDark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_galeria);

        startIndex = getIntent().getIntExtra("startIndex", 0);
        urls = getIntent().getStringArrayListExtra("urls");

        actionBar = getSupportActionBar();
        actionBar.setTitle("");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pagerAdapter = new GaleriaPagerAdapter(getSupportFragmentManager());

        pager = findViewById(R.id.pager);

        // Adds one page per URL, in the same order as the thumbnails, so a position refers to the
        // same image in both.
        for (int i = 0; i < urls.size(); i++)
            pagerAdapter.addFragment(ImageFragment.newInstance(urls.get(i)));

        pager.setAdapter(pagerAdapter);

        pager.setPageTransformer(true, new PageTransformer());

        CirclePageIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        // The indicator is attached first so that it reflects the page chosen here; a startIndex
        // of 2 opens the third URL.
        pager.setCurrentItem(startIndex);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // ViewPager reports the left of the two visible pages while scrolling. A swipe
                // from page 3 to page 4 therefore keeps thumb 3 highlighted until the scroll
                // settles, while a swipe from 4 to 3 moves the highlight to 3 at once.
                miniAdapter.highlightThumb(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        miniGallery = findViewById(R.id.mini_galeria);

        recyclerView = findViewById(R.id.recycler_view);

        // Crea el Adaptador
        miniAdapter = new MiniGaleriaAdapter(this, getApplicationContext(), urls);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(miniAdapter);

        // controlsVisible starts true, so this call hides the controls after 2000 ms. If the user
        // has tapped once in the meantime, it shows them again instead, because toggleControls
        // only flips the current state.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleControls();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The adapter reference is dropped, the pager's views are detached from their drawables
        // and parents, and then a garbage collection is requested.
        pagerAdapter = null;
        clearViewTree(pager);
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        new ScreenTracker(getApplication()).sendScreen("Galería");
    }

    /**
     * One gallery page. It loads imageUrl into imagenGaleria and places the result of
     * BlurUtils.blur on the bitmap into image_blur_galeria. Tapping the page toggles the gallery
     * controls.
     */
    public static class ImageFragment extends Fragment {
        private String imageUrl;
        View rootView;

        /**
         * The URL is stored in the arguments under urlImagen, and onCreate reads it back into
         * imageUrl before onCreateView needs it. The instance is also retained across
         * configuration changes.
         */
        public static ImageFragment newInstance(String url) {
            ImageFragment f = new ImageFragment();

            Bundle args = new Bundle();
            args.putString("urlImagen", url);

            f.setArguments(args);
            f.setRetainInstance(true);

            return f;
        }


        @Override
        public void onDestroyView() {
            super.onDestroyView();
            ((ViewGroup) rootView).removeAllViews();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_imagen_galeria, container, false);
            ImageView imageView = rootView.findViewById(R.id.imagenGaleria);

            final ImageView blurView = rootView.findViewById(R.id.image_blur_galeria);

            Drawable defaultDrawable = getResources().getDrawable(R.drawable.imagen_vacia);
            // Full-size images skip the memory cache but are cached on disk; the imagen_vacia
            // drawable is shown while loading, on failure and for an empty URL.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                    .cacheOnDisc(true).resetViewBeforeLoading(true)
                    .showImageForEmptyUri(defaultDrawable)
                    .showImageOnFail(defaultDrawable)
                    .showImageOnLoading(defaultDrawable)
                    .build();

            // Only the overload that receives the loaded Bitmap and the one that receives a
            // failure reason do anything. A failure shows a long Toast with the URL and
            // failReason.getType().
            ImageLoader.getInstance().displayImage(imageUrl, imageView, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The blurred copy of the loaded bitmap fills image_blur_galeria, while
                    // imagenGaleria shows the image itself.
                    Bitmap blurred = BlurUtils.blur(loadedImage, 30);
                    blurView.setImageBitmap(blurred);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The gallery may be closed by now, so the context comes from the page's view.
                    Toast.makeText(rootView.getContext().getApplicationContext(), "Error al descargar imágen: " + imageUrl + " " + failReason.getType(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });

            // Tapping anywhere on the page toggles the controls; the cast means the fragment must
            // be hosted by GaleriaActivity.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GaleriaActivity) getActivity()).toggleControls();
                }
            });

            return rootView;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                imageUrl = getArguments().getString("urlImagen");
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
    }
}
