/*
 * Robolectric, the app's host here, keeps the views of the widgets that it creates, but leaves out
 * AppWidgetManager.updateAppWidget(ComponentName, RemoteViews), which updates every widget of a
 * provider, as a home screen does. This shadow hands that call on to each of the provider's
 * widgets.
 */
package altaren.memiary;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
