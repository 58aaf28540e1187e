/*
 * Displays one image, loaded by URL, inside MapsActivity, and tapping it asks the activity to hide
 * its menu fragment. newInstance stores the path in the arguments, onCreate reads it back and
 * rewrites it, and onCreateView loads the result with memory and disk caching and imagen_vacia as
 * placeholder.
 */
package mx.org.solbevik.denuemv.ficha;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import mx.org.solbevik.denuemv.MapsActivity;
import mx.org.solbevik.denuemv.R;

public class VentajaImageFragment extends Fragment {

    private static final String IMAGE_URL = "urlImagen";
    private String imageUrl;

    public static VentajaImageFragment newInstance(String path) {
        VentajaImageFragment fragmentFirst = new VentajaImageFragment();
        Bundle args = new Bundle();
        args.putString(IMAGE_URL, path);
        fragmentFirst.setArguments(args);
        // A retained instance does not get onCreate again after a configuration change, so the
        // rewrite of imageUrl runs once per instance.
        fragmentFirst.setRetainInstance(true);
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imageUrl = getArguments().getString(IMAGE_URL);

            // String.replace changes every occurrence, so a path like img/cer/a.png becomes
            // img/cero/a.png.
            this.imageUrl = this.imageUrl.replace("/cer", "/cero");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ventaja_image, container, false);
        ImageView imageView = rootView.findViewById(R.id.image_ventaja);

        Drawable d = getResources().getDrawable(R.drawable.imagen_vacia);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true).resetViewBeforeLoading(true)
                .showImageForEmptyUri(d)
                .showImageOnFail(d)
                .showImageOnLoading(d)
                .build();

        ImageLoader.getInstance().displayImage(imageUrl, imageView, options);

        // The cast requires the host to be MapsActivity; with any other host, a tap throws
        // ClassCastException.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MapsActivity) getActivity()).hideMenuFragment();
            }
        });

        return rootView;
    }
}
