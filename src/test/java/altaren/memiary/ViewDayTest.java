/*
 * Checks ViewDay's own screen work after launch: the header and date for a day and its stored
 * memories, moving by buttons and the "Go to day" picker, keeping the day through recreation, and
 * sending a launch with no account to Login. menuItem is shared with SyncTest and SettingsTest,
 * which select menu entries by their title.
 */
package altaren.memiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * ViewDay's own jobs, with no sync server: an upload that an edit starts fails, and the app says
 * so.
 */
public class ViewDayTest extends AppHarness {

	/**
	 * Fills a fresh RoboMenu through the activity's own onCreateOptionsMenu and returns the first
	 * item whose title matches exactly; no match throws AssertionError.
	 */
	static MenuItem menuItem(ViewDay activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				return menu.getItem(i);
		throw new AssertionError("no menu item " + title);
	}

	@Test
	public void showsTodaysMemories() {
		signedIn("ann", "secret");
		db.storeMemories(day(0), new Date(), "ran", "read", "", "", "slept");
		ViewDay activity = launch().get();
		assertEquals("What did you do today?", text(activity, R.id.TextViewHeader));
		assertEquals(new SimpleDateFormat("EEEE, MMMM d, yyyy").format(day(0)), text(activity, R.id.TextViewDate));
		assertEquals("ran", text(activity, R.id.EditMemory1));
		// Memories map in order onto EditMemory1 to EditMemory5, empty ones included.
		assertEquals("slept", text(activity, R.id.EditMemory5));
	}

	@Test
	public void buttonsMoveBetweenDaysAndKeepWhatWasTyped() throws InterruptedException {
		signedIn("ann", "secret");
		db.storeMemories(day(-1), new Date(), "yesterday's walk", "", "", "", "");
		ViewDay activity = launch().get();
		((EditText) activity.findViewById(R.id.EditMemory2)).setText("swam");

		// Leaving today for tomorrow saves what was typed into today's row and shows tomorrow's
		// empty fields under the future header.
		click(activity, R.id.nextButton);
		assertEquals("What will you do on this day?", text(activity, R.id.TextViewHeader));
		assertEquals("", text(activity, R.id.EditMemory2));
		assertEquals("swam", stored(day(0))[1]);

		click(activity, R.id.previousButton);
		// Two steps back from tomorrow reach yesterday.
		click(activity, R.id.previousButton);
		assertEquals("What did you do on this day?", text(activity, R.id.TextViewHeader));
		assertEquals("yesterday's walk", text(activity, R.id.EditMemory1));

		click(activity, R.id.todayButton);
		assertEquals("What did you do today?", text(activity, R.id.TextViewHeader));
		assertEquals("swam", text(activity, R.id.EditMemory2));
		// The edit left behind started an upload to the unreachable server; the test waits for the
		// alert dialog that follows its failure.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void goToDayOpensThePickedDay() {
		signedIn("ann", "secret");
		db.storeMemories(day(-30), new Date(), "moved house", "", "", "", "");
		ViewDay activity = launch().get();
		activity.onMenuItemSelected(0, menuItem(activity, "Go to day"));

		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar target = Calendar.getInstance();
		target.setTime(day(-30));
		// Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects, so the values pass
		// through unchanged.
		picker.updateDate(target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("moved house", text(activity, R.id.EditMemory1));
	}

	@Test
	public void rotationKeepsTheDay() {
		signedIn("ann", "secret");
		ActivityController<ViewDay> controller = launch();
		click(controller.get(), R.id.previousButton);
		String shown = text(controller.get(), R.id.TextViewDate);

		// Recreating rebuilds the activity from its saved state; yesterday's date must still show.
		controller.recreate();
		settle();
		assertEquals(shown, text(controller.get(), R.id.TextViewDate));
	}

	@Test
	public void withNoAccountLoginOpensAndBackClosesTheApp() {
		// With no account saved, launching is expected to start Login for a result.
		ViewDay activity = launch().get();
		Intent loginIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Login.class.getName(), loginIntent.getComponent().getClassName());

		Login login = Robolectric.buildActivity(Login.class, loginIntent).setup().get();
		login.onBackPressed();
		assertTrue(login.isFinishing());
		// Login's result code goes back with no data, and ViewDay is expected to finish in turn.
		shadowOf(activity).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
		assertTrue(activity.isFinishing());
	}
}
