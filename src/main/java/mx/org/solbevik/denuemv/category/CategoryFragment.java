/*
 * Shows two grids of place categories, a standard one and a COVID one, in a fragment laid over the
 * map screen. Tapping an entry that has codes closes the panels and shows progress. It then reads
 * the map center and starts a background category search around it, and the host activity plots
 * the results. Entries with empty codes are drawn as section titles and ignore taps. A tab strip
 * shows or hides the standard grid, and the host is cast to MapsActivity for every navigation and
 * search call, so it must be one.
 */
package mx.org.solbevik.denuemv.category;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import mx.org.solbevik.denuemv.MapsActivity;
import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.analytics.google.ScreenTracker;
import mx.org.solbevik.denuemv.api.ApiClient;
import mx.org.solbevik.denuemv.api.Establishment;

public class CategoryFragment extends Fragment {
	GridView categoriesGrid;
	GridView covidGrid;
	/**
	 * Cached in onCreateView; the listeners use this field and getActivity() interchangeably, both
	 * expecting the same MapsActivity.
	 */
	Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		final View rootView = inflater.inflate(R.layout.categorias_view, container, false);

		final TabLayout tabLayout = rootView.findViewById(R.id.cat_tab);
		ImageView backImageView = rootView.findViewById(R.id.back_categorias);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MapsActivity) getActivity()).hideFrontFragment();
			}
		});
		// The listeners capture these lists, and each adapter is built on the same list, so a
		// clicked grid position indexes the entry that was drawn there.
		final List<Category> categories = Categories.standardCategories(getActivity());
		final List<Category> covidCategories = Categories.covidCategories(getActivity());


		categoriesGrid = rootView.findViewById(R.id.gridViewCategorias);
		covidGrid = rootView.findViewById(R.id.gridViewCovid);

		CategoryAdapter categoriesAdapter =  new CategoryAdapter(getActivity(), categories, false);
		categoriesGrid.setAdapter(categoriesAdapter);
		
		CategoryAdapter covidAdapter =  new CategoryAdapter(getActivity(), covidCategories, true);
		covidGrid.setAdapter(covidAdapter);
		
		categoriesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A section header (no codes) searches nothing.
				if ("".equals(categories.get(position).getCodes())) return;
				((MapsActivity)activity).hideSearchPanel();
				((MapsActivity)CategoryFragment.this.activity).hideFrontFragment();
				((MapsActivity)CategoryFragment.this.activity).setProgressVisible(true);
				((MapsActivity)CategoryFragment.this.activity).setQuery(categories.get(position).getTitle());
				// Progress is already visible at this point, so the null-center branch must hide
				// it again before returning without searching.
				LatLng center = ((MapsActivity)activity).getMapCenter();
				if (center == null) {
					Toast.makeText(getActivity(), R.string.error_with_center_location, Toast.LENGTH_LONG).show();
					((MapsActivity)CategoryFragment.this.activity).hideProgress();
					return;
				}

				((MapsActivity)activity).startRadiusSearch();

				// The task is given the category codes and the center coordinates; the anonymous
				// override hands the loaded establishments to showEstablishments with the flag set
				// to true.
				ApiClient.CategoryTask cTask = new ApiClient.CategoryTask(
						CategoryFragment.this.getActivity(),
						CategoryFragment.this.getActivity().getApplication(),
						categories.get(position).getCodes(), center.latitude, center.longitude)
				{
					@Override
					public void onCategoryLoaded(List<Establishment> mapEstablishmentsList) {
						((MapsActivity)CategoryFragment.this.activity).showEstablishments(mapEstablishmentsList, true);
					}
				};

				// The thread pool executor lets this task run alongside other AsyncTasks instead
				// of queueing behind them on the default serial executor.
				cTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				((MapsActivity)activity).hideSearchPanel();

			}
		});
		
		// Follows the same steps as the standard grid, but reads from the COVID list, so a header
		// entry there is also ignored.
		covidGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if ("".equals(covidCategories.get(position).getCodes())) return;
				((MapsActivity)activity).hideSearchPanel();
				((MapsActivity)CategoryFragment.this.activity).hideFrontFragment();
				((MapsActivity)CategoryFragment.this.activity).setProgressVisible(true);

				((MapsActivity)CategoryFragment.this.activity).setQuery(covidCategories.get(position).getTitle());
				LatLng center = ((MapsActivity)activity).getMapCenter();
				if (center == null) {
					Toast.makeText(getActivity(), R.string.error_with_center_location, Toast.LENGTH_LONG).show();
					((MapsActivity)CategoryFragment.this.activity).hideProgress();
					return;
				}

				((MapsActivity)activity).startRadiusSearch();

				ApiClient.CategoryTask cTask = new ApiClient.CategoryTask(
						CategoryFragment.this.getActivity(),
						CategoryFragment.this.getActivity().getApplication(),
						covidCategories.get(position).getCodes(), center.latitude, center.longitude)
				{
					@Override
					public void onCategoryLoaded(List<Establishment> mapEstablishmentsList) {
						((MapsActivity)CategoryFragment.this.activity).showEstablishments(mapEstablishmentsList, true);
					}
				};

				cTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				((MapsActivity)activity).hideSearchPanel();

			}
		});
		// The first tab hides the standard categories grid, any other tab shows it
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Only the standard grid changes here; the COVID grid keeps its own visibility
				// whichever tab is picked. Because onTabReselected is empty, tapping the current
				// tab changes nothing.
				if (tab.getPosition() == 0) {
					categoriesGrid.setVisibility(View.GONE);
				} else {
					categoriesGrid.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so each return to this fragment sends another "Categorias" screen
		// view.
		Application application = this.getActivity().getApplication();
		ScreenTracker gAnalytics = new ScreenTracker(application);
		gAnalytics.sendScreen("Categorias");
	}

	/**
	 * The superclass receives no resource id and no list, so getCount and getView must read the
	 * items field directly.
	 */
	public static class CategoryAdapter extends ArrayAdapter {
		Context context;
		List<Category> items;
		boolean covid;
		
		public CategoryAdapter(Context context, List<Category> items, boolean covid) {
			// A resource id of 0 is never used for inflation, because getView inflates its own
			// layouts.
			super(context, 0);
			this.context = context;
			this.items = items;
			this.covid = covid;
		}
		

		@Override
		public int getCount() {
			return items.size();
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The context passed to the constructor must be an Activity, or this cast fails.
			LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
			View view;
			// Entries without codes are section headers
			if("".equals(items.get(position).getCodes())){
				view = layoutInflater.inflate(R.layout.section_header_covid, parent, false);
				TextView titleTextView = view.findViewById(R.id.section_title);
				titleTextView.setText(items.get(position).getTitle());
				return view;
			}else{
				// convertView is never reused, so a new view is inflated on each call. For
				// example, when covid is true, a coded entry uses item_categorias_covid, while
				// headers always use section_header_covid.
				view = layoutInflater.inflate(this.covid?R.layout.item_categorias_covid:R.layout.item_categorias, parent, false);
				TextView titleTextView = view.findViewById(R.id.categorias_texto);
				ImageView iconImageView = view.findViewById(R.id.categorias_imagen);
				titleTextView.setText(items.get(position).getTitle());
				iconImageView.setImageResource(items.get(position).getIconRes());
				return view;
			}
		}
	}

}
