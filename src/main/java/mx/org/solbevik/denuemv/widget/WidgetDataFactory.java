/*
 * Supplies the rows of the widget's favorites list for WidgetService. The favorites are read from
 * DatabaseHelper in onCreate and read again in onDataSetChanged, which the system calls after
 * MainWidget notifies the list. getCount and getViewAt both read that same list. Each row gets a
 * fill-in intent that the system merges with the template intent set by MainWidget, so tapping a
 * row opens MapsActivity for that favorite.
 */
package mx.org.solbevik.denuemv.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

import mx.org.solbevik.denuemv.MapsActivity;
import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.database.DatabaseHelper;
import mx.org.solbevik.denuemv.favorito.Favorite;
import mx.org.solbevik.denuemv.resulttype.ResultType;

public class WidgetDataFactory implements RemoteViewsService.RemoteViewsFactory {
	
	private int appWidgetId;
	private Context context=null;
	
	public WidgetDataFactory(Context context,
			Intent intent) {
		 
		Log.d("WIDGET", "Building...");
		
		this.context=context;
		// The id comes from the intent MainWidget built for this widget; INVALID_APPWIDGET_ID is
		// the value when the extra is missing.
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);

	}

	@Override
	public int getCount() {

		// Relies on onCreate having loaded favorites before the system asks for the count.
		return favorites.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the widget host show its default loading view while rows are built.
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		
		Log.d("WIDGET","position: "+position);
		Log.d("WIDGET", "favData.size(): " + favorites.size());
		Log.d("WIDGET","listItemList.get(position).toString(): "+favorites.get(position).getDescription());
		
		RemoteViews row = new RemoteViews(this.context.getPackageName()
                , R.layout.row_resultados
                );
		
		row.setTextViewText(R.id.tv_res_nombre, favorites.get(position).getDescription());
		row.setTextViewText(R.id.tv_res_ubicacion, favorites.get(position).getLocation());
		
		Intent fillInIntent = new Intent(context,
				MapsActivity.class);
		// The type extra is set to the ID label and the favorite's key goes under "ID_ID", so
		// MapsActivity is opened for that one record.
		fillInIntent.putExtra(ResultType.TIPO.label, ResultType.ID.label);
		fillInIntent.putExtra("ID_ID", favorites.get(position).getKey());

		Bundle extras = new Bundle();
		extras.putString("com.example.EXTRA_ITEM",
				favorites.get(position).getDescription());
		fillInIntent.putExtras(extras);
		// The fill-in intent is attached to the row's root view, so tapping anywhere on the row
		// triggers it.
		row.setOnClickFillInIntent(R.id.row, fillInIntent);
		
		return row;
	}

	@Override
	public int getViewTypeCount() {
		// All rows use the single layout row_resultados.
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		// With ids that are only positions, ids are reported as unstable, so the host cannot rely
		// on them after the list reloads.
		return false;
	}

	@Override
	public void onCreate() {
		loadFavorites();
	}

	@Override
	public void onDataSetChanged() {

		Log.d("WIDGET","onDataSetChanged");
		// The system calls this on a background thread and waits for it, so the database read here
		// does not block the UI.
		loadFavorites();
	}

	@Override
	public void onDestroy() {
	}

	private void loadFavorites(){
		
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
		
		favorites = databaseHelper.getFavorites();
		databaseHelper.close();
		
	}
	
	ArrayList<Favorite> favorites;

}
