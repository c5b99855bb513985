/*
 * On each widget update broadcast, starts MemiaryService with the widget-update action, which
 * builds and pushes the views for all instances.
 */
package altaren.memiary;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class MemiaryWidget extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		context.startService(new Intent(MemiaryService.ACTION_WIDGET_UPDATE,
				  null, context, MemiaryService.class));
	}
}
