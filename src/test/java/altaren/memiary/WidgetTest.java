package altaren.memiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget: a written memory of a random stored day, whose tap opens that day. */
public class WidgetTest extends AppHarness {

	/**
	 * Runs the widget's update, which the home screen asks for, and returns the memory's view.
	 * The update leaves no cursor open.
	 */
	View update(ShadowAppWidgetManager widgets, int widgetId) {
		new MemiaryWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {widgetId});
		ServiceController<MemiaryService> service = Robolectric.buildService(MemiaryService.class, shadowOf(app).getNextStartedService()).create();
		CountingDb cursors = countCursorsOf(service.get());
		service.startCommand(0, 1);
		assertEquals(0, cursors.unclosed.get());
		return widgets.getViewFor(widgetId).findViewById(R.id.memoryText);
	}

	/** What a tap on the widget starts. */
	Intent tap(View memory) {
		memory.performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void showsAWrittenMemoryWhoseTapOpensItsDay() throws InterruptedException {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widgetId = widgets.createWidget(MemiaryWidget.class, R.layout.widget_layout);
		shadowOf(app).clearStartedServices();
		View memory = update(widgets, widgetId);
		assertEquals("", ((TextView) memory).getText().toString());
		assertNull(tap(memory));

		db.storeMemories(day(-400), new Date(), "", "a picnic", "", "", "");
		db.storeMemories(day(-500), new Date(), "", "", "", "", "an exam");
		memory = update(widgets, widgetId);
		String shown = ((TextView) memory).getText().toString();
		Date shownDay = shown.equals("a picnic") ? day(-400) : day(-500);
		assertTrue(shown, shown.equals("a picnic") || shown.equals("an exam"));
		assertEquals(shownDay.getTime(), tap(memory).getLongExtra(ViewDay.GOTO_DAY_DATE, 0));

		// A later update's tap carries its own day.
		db.resetDatabase();
		db.storeMemories(day(-30), new Date(), "a concert", "", "", "", "");
		Intent open = tap(update(widgets, widgetId));

		// ViewDay opens on that day, also when its hourly jump to today runs at that start.
		signedIn("ann", "secret");
		db.updateLastRefreshTime(new Date(0));
		ViewDay activity = Robolectric.buildActivity(ViewDay.class, open).setup().get();
		settle();
		assertEquals("a concert", text(activity, R.id.EditMemory1));
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}
}
