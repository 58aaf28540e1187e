/*
 * Home-screen widget that lists the user's favorites and offers category shortcuts. onUpdate binds
 * each widget's list to WidgetService, which builds rows through WidgetDataFactory, sets
 * MapsActivity as the row click template and wires the shortcut and empty views. Every broadcast
 * that reaches onReceive, including the one sent by the refresh button, asks for the list data to
 * be reloaded. It then shows a progress bar for one second and restores the refresh button, and
 * shows or hides the no-records panel depending on how many favorites the database holds.
 */
package mx.org.solbevik.denuemv.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

import mx.org.solbevik.denuemv.MapsActivity;
import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.category.Categories;
import mx.org.solbevik.denuemv.database.DatabaseHelper;
import mx.org.solbevik.denuemv.favorito.Favorite;

public class MainWidget extends AppWidgetProvider {

	private int getLayoutId() {
		return R.layout.widget;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		Log.d("WIDGET","Updating...");
		for (int i = 0; i < appWidgetIds.length; ++i) {
			Log.d("WIDGET","Widget #" + i);
			Intent intent = new Intent(context, WidgetService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// Intents that differ only in extras count as equal, so the intent's own URI is set as
			// its data to make each widget id give a distinct intent and so get its own list
			// factory.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
			RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
			views.setRemoteAdapter(appWidgetIds[i], R.id.widget_list, intent);
			// This template is merged with the fill-in intent that WidgetDataFactory.getViewAt
			// attaches to each row, so a tapped row opens MapsActivity with that row's extras.
			views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(context, 0, new Intent(context, MapsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
			views.setEmptyView(R.id.widget_list, R.id.laySinRegistros);
			// The shortcuts are set on the same RemoteViews before updateAppWidget sends it, so
			// they are part of the full layout.
			bindClickIntents(context, views);
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);

		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	private void bindClickIntents(Context context, RemoteViews views) {

		views.setOnClickPendingIntent(R.id.layCatBanco,
				PendingIntent.getActivity(context, 0,
						new Intent(Intent.ACTION_VIEW, Uri.parse("denue://categoria/".concat(Categories.BANK.codes))), 0));
		views.setOnClickPendingIntent(R.id.layCatHospital,
				PendingIntent.getActivity(context, 0,
						new Intent(Intent.ACTION_VIEW, Uri.parse("denue://categoria/".concat(Categories.HOSPITAL.codes))), 0));
		views.setOnClickPendingIntent(R.id.layCatHotel,
				PendingIntent.getActivity(context, 0,
						new Intent(Intent.ACTION_VIEW, Uri.parse("denue://categoria/".concat(Categories.HOTEL.codes))), 0));
		views.setOnClickPendingIntent(R.id.layCatRestaurante,
				PendingIntent.getActivity(context, 0,
						new Intent(Intent.ACTION_VIEW, Uri.parse("denue://categoria/".concat(Categories.RESTAURANT.codes))), 0));
		views.setOnClickPendingIntent(R.id.layDenue,
				PendingIntent.getActivity(context, 0,
						new Intent(Intent.ACTION_VIEW, Uri.parse("denue://app/")), 0));

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("WIDGET", "Receiving...");
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		// Only the update action notifies at this point; refreshWidget below runs for every
		// broadcast, so in that case the list is notified twice.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
			ComponentName cn = new ComponentName(context, MainWidget.class);

			int[] appWidgetIds = mgr.getAppWidgetIds(cn);
			Log.d("WIDGET", "received " + intent.getAction());
			mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
		}

		refreshWidget(context);
		// super.onReceive passes the standard widget actions on to methods such as onUpdate.
		super.onReceive(context, intent);
	}

	private void refreshWidget(final Context context) {
		final RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
		final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, MainWidget.class);
		int[] mAppWidgetIds = mgr.getAppWidgetIds(cn);
		// Notifying the list makes the system call onDataSetChanged on the widget's factory, which
		// reloads favorites from the database.
		mgr.notifyAppWidgetViewDataChanged(mAppWidgetIds, R.id.widget_list);
		showLoadingAndRefresh(context, views, mgr, cn);
	}

	private void showLoadingAndRefresh(final Context context, final RemoteViews views, final AppWidgetManager mgr, final ComponentName cn) {

		// The button broadcasts an explicit intent with no action back to this class, so onReceive
		// skips the update branch but still runs refreshWidget.
		views.setOnClickPendingIntent(R.id.btnRefresh,
				PendingIntent.getBroadcast(context, 0,
						new Intent(context, MainWidget.class), 0));
		views.setViewVisibility(R.id.btnRefresh, View.GONE);
		views.setViewVisibility(R.id.progressBar, View.VISIBLE);
		// Partial updates: these views hold only the changes, so the list adapter, row template
		// and shortcuts set in onUpdate stay.
		mgr.partiallyUpdateAppWidget(mgr.getAppWidgetIds(cn), views);
		// Show the progress bar for a moment, then restore the refresh button
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				views.setViewVisibility(R.id.btnRefresh, View.VISIBLE);
				views.setViewVisibility(R.id.progressBar, View.GONE);
				bindEmptyState(context, views, mgr);
				mgr.partiallyUpdateAppWidget(mgr.getAppWidgetIds(cn), views);
			}
		}, 1000L);
	}

	/**
	 * Only changes the visibility and click action of the no-records panel on the views it is
	 * given; the caller sends them to the widget.
	 */
	private void bindEmptyState(Context context, RemoteViews views, AppWidgetManager mgr) {

		if (countFavorites(context) > 0) {
			views.setViewVisibility(R.id.laySinRegistros, View.GONE);
		} else {
			views.setOnClickPendingIntent(R.id.laySinRegistros,
					PendingIntent.getActivity(context, 0,
							new Intent(Intent.ACTION_VIEW, Uri.parse("denue://app/")), 0));
			views.setViewVisibility(R.id.laySinRegistros, View.VISIBLE);
		}

	}
	
	/**
	 * Loads the full favorites list only to count it.
	 */
	private int countFavorites(Context context){
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
		
		ArrayList<Favorite> favorites = databaseHelper.getFavorites();
		databaseHelper.close();
		
		return favorites.size();
	}
	
}
