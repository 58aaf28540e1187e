/*
 * Broadcasts an explicit APPWIDGET_UPDATE intent to MainWidget carrying the ids of every placed
 * instance, so the provider's update handling runs for all of them at once.
 */
package mx.org.solbevik.denuemv.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

/**
 * Pide a MainWidget que vuelva a cargar su lista de favoritos.
 */
public class WidgetRefresher {

    public static void refresh(Activity activity) {
        // getAppWidgetIds gives an empty array when no widget is placed; the broadcast is sent
        // anyway.
        int[] ids = AppWidgetManager.getInstance(activity)
                .getAppWidgetIds(new ComponentName(activity, MainWidget.class));
        Intent intent = new Intent(activity, MainWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        activity.sendBroadcast(intent);
    }
}
