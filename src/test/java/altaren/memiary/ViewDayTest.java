package altaren.memiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewDayTest {

	private Application app;
	private MemoriesDbAdapter db;

	@Before
	public void openDatabase() {
		app = RuntimeEnvironment.getApplication();
		db = new MemoriesDbAdapter(app).open();
	}

	@After
	public void closeDatabase() {
		db.close();
	}

	static Date day(int offset) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, offset);
		return c.getTime();
	}

	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	ActivityController<ViewDay> launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<ViewDay> controller = Robolectric.buildActivity(ViewDay.class, launcher).setup();
		settle();
		return controller;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * An account already signed in, whose last jump to today was just now, so the start does not
	 * sync.
	 */
	void signedIn() {
		db.updateNeedLogin(false);
		db.updateLastRefreshTime(new Date());
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString("username", "ann").putString("password", "secret").commit();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	/**
	 * With no sync server here, an upload fails; waits until the app has shown that, so nothing
	 * of it is left running.
	 */
	static void awaitFailedUpload() throws InterruptedException {
		for (int i = 0; i < 300 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			settle();
			Thread.sleep(100);
		}
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void showsTodaysMemories() {
		signedIn();
		db.storeMemories(day(0), new Date(), "ran", "read", "", "", "slept");
		ViewDay activity = launch().get();
		assertEquals("What did you do today?", text(activity, R.id.TextViewHeader));
		assertEquals("ran", text(activity, R.id.EditMemory1));
		assertEquals("slept", text(activity, R.id.EditMemory5));
		assertEquals(new SimpleDateFormat("EEEE, MMMM d, yyyy").format(day(0)), text(activity, R.id.TextViewDate));
	}

	@Test
	public void buttonsMoveBetweenDaysAndKeepWhatWasTyped() throws InterruptedException {
		signedIn();
		db.storeMemories(day(-1), new Date(), "yesterday's walk", "", "", "", "");
		ViewDay activity = launch().get();
		((EditText) activity.findViewById(R.id.EditMemory2)).setText("swam");

		click(activity, R.id.nextButton);
		assertEquals("What will you do on this day?", text(activity, R.id.TextViewHeader));
		assertEquals("", text(activity, R.id.EditMemory2));
		Cursor stored = db.fetchMemoriesFromDate(day(0));
		assertEquals("swam", stored.getString(stored.getColumnIndex(MemoriesDbAdapter.KEY_TWO)));
		stored.close();

		click(activity, R.id.previousButton);
		click(activity, R.id.previousButton);
		assertEquals("What did you do on this day?", text(activity, R.id.TextViewHeader));
		assertEquals("yesterday's walk", text(activity, R.id.EditMemory1));

		click(activity, R.id.todayButton);
		assertEquals("What did you do today?", text(activity, R.id.TextViewHeader));
		assertEquals("swam", text(activity, R.id.EditMemory2));
		awaitFailedUpload();
	}

	@Test
	public void goToDayOpensThePickedDay() {
		signedIn();
		db.storeMemories(day(-30), new Date(), "moved house", "", "", "", "");
		ViewDay activity = launch().get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem goToDay = null;
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals("Go to day"))
				goToDay = menu.getItem(i);
		activity.onMenuItemSelected(0, goToDay);

		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar target = Calendar.getInstance();
		target.setTime(day(-30));
		picker.updateDate(target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("moved house", text(activity, R.id.EditMemory1));
	}

	@Test
	public void rotationKeepsTheDay() {
		signedIn();
		ActivityController<ViewDay> controller = launch();
		click(controller.get(), R.id.previousButton);
		String shown = text(controller.get(), R.id.TextViewDate);

		controller.recreate();
		settle();
		assertEquals(shown, text(controller.get(), R.id.TextViewDate));
	}

	@Test
	public void withNoAccountLoginOpensAndBackClosesTheApp() {
		ViewDay activity = launch().get();
		Intent loginIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Login.class.getName(), loginIntent.getComponent().getClassName());

		Login login = Robolectric.buildActivity(Login.class, loginIntent).setup().get();
		login.onBackPressed();
		assertTrue(login.isFinishing());
		shadowOf(activity).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
		assertTrue(activity.isFinishing());
	}
}
