/*
 * Opens Preferences through ViewDay's "Settings" menu item and checks that its edits take effect:
 * a changed username makes ViewDay sign in again on its next resume, and the reminder preferences
 * set or clear the alarm at once, with no call to ViewDay.setupNotification.
 */
package altaren.memiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The settings screen, opened from ViewDay's menu, and what its changes do. */
public class SettingsTest extends AppHarness {

	Preferences openSettings(ViewDay activity) {
		activity.onMenuItemSelected(0, ViewDayTest.menuItem(activity, "Settings"));
		// The screen must be started for a result, and is then built from that same intent.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(Preferences.class, started).setup().get();
	}

	@Test
	public void aNewUsernameMakesTheNextResumeSignInAgain() {
		signedIn("ann", "secret");
		ActivityController<ViewDay> controller = launch();
		Preferences settings = openSettings(controller.get());
		// ViewDay is paused before the edit and resumed after the screen finishes, as when a user
		// returns from it.
		controller.pause();
		((EditTextPreference) settings.findPreference("username")).setText("bob");
		settings.finish();
		controller.resume();
		settle();

		Intent next = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		assertEquals(LoggingIn.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aChangedReminderSettingSetsTheAlarmAnew() {
		signedIn("ann", "secret");
		Preferences settings = openSettings(launch().get());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		((CheckBoxPreference) settings.findPreference("reminder")).setChecked(true);
		((EditTextPreference) settings.findPreference("reminder_time")).setText("00:00");
		// Checked and set to "00:00", the reminder's next trigger is tomorrow's midnight.
		assertEquals(day(1).getTime(), alarms.peekNextScheduledAlarm().triggerAtTime);

		((CheckBoxPreference) settings.findPreference("reminder")).setChecked(false);
		// Unchecking clears every scheduled alarm.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
