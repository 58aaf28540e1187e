/*
 * Called by the system for each widget list, it passes the application context and the list's
 * intent to a new WidgetDataFactory.
 */
package mx.org.solbevik.denuemv.widget;

import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		
		Log.d("WIDGET", "Getting view factory...");
		
		return new WidgetDataFactory(this.getApplicationContext(),
				intent);
	}

}
