/*
 * Checks the daily reminder on Robolectric's shadows: setReminder writes the preferences,
 * ViewDay.setupNotification or a boot broadcast schedules the alarm, and
 * notificationsWhenTheAlarmFires fires it and runs the service it starts. Stored memories decide
 * whether a notification is posted.
 */
package altaren.memiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The daily reminder: its alarm, set by the app and at boot, and what it shows when it fires. */
public class ReminderTest extends AppHarness {

	/**
	 * The memory count is stored as a string; with it at "3" the first test expects no
	 * notification for three written memories and one for two.
	 */
	void setReminder(boolean on, String time) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putBoolean("reminder", on).putString("reminder_time", time).putString("reminder_memory_count", "3").commit();
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Fires the reminder's alarm and runs the service start that it leads to. */
	int notificationsWhenTheAlarmFires() {
		// Firing only broadcasts the alarm's intent; Robolectric records the service start without
		// running it, so that intent is built into a service here.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		settle();
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(MemiaryService.class, started).create().startCommand(0, 1);
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	@Test
	public void theAlarmIsSetForTheNextReminderTimeAndRemindsOnlyWhenTooFewAreWritten() {
		setReminder(true, "00:00");
		ViewDay.setupNotification(app);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// With "00:00" today's midnight is past, so the first trigger is tomorrow's, day(1),
		// repeating daily.
		assertEquals(day(1).getTime(), alarm.triggerAtTime);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

		db.storeMemories(day(0), new Date(), "one", "two", "three", "", "");
		assertEquals(0, notificationsWhenTheAlarmFires());
		db.updateMemories(day(0), new Date(), "one", "two", "", "", "");
		assertEquals(1, notificationsWhenTheAlarmFires());
	}

	@Test
	public void noAlarmWithTheReminderOff() {
		setReminder(false, "00:00");
		ViewDay.setupNotification(app);
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void bootSetsTheAlarm() {
		setReminder(true, "21:30");
		// Settling lets the app's boot receiver run; exactly one alarm must result.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();
		assertEquals(1, alarms().getScheduledAlarms().size());
	}

	@Test
	public void theServiceTakesARestartWithNoIntentAndStopsItsTimerWhenDestroyed() throws InterruptedException {
		setReminder(true, "00:00");
		// Threads alive before the service starts are left out, so only Timer threads that the
		// service made are checked.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<MemiaryService> service = Robolectric.buildService(MemiaryService.class).create();
		// The system restarts a killed sticky service with no intent.
		service.get().onStartCommand(null, 0, 1);
		service.get().onStartCommand(new Intent(MemiaryService.ACTION_SETUP_NOTIFICATION), 0, 2);
		service.destroy();
		// Polls until no new thread with java.util.Timer's default name prefix is alive.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
	}
}
