package altaren.memiary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the app's tests share: the app's database, ViewDay started as the launcher starts it, and
 * waits for the main looper and the app's worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	Application app;
	MemoriesDbAdapter db;

	@Before
	public void openDatabase() {
		app = RuntimeEnvironment.getApplication();
		db = new MemoriesDbAdapter(app).open();
		// No server listens there, so an upload fails at once.
		System.setProperty("memiary.server", "http://127.0.0.1:1");
	}

	@After
	public void closeDatabase() {
		System.clearProperty("memiary.server");
		db.close();
	}

	/** Midnight of today plus offset days, the key that the app stores a day under. */
	static Date day(int offset) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, offset);
		return c.getTime();
	}

	/** Runs what the main looper has due in the next second, animations included. */
	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Waits, up to 30 seconds, for what a worker thread reports to the main looper. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			settle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The app's database, counting the day cursors that it hands out and that are not closed yet. */
	static class CountingDb extends MemoriesDbAdapter {
		final AtomicInteger unclosed = new AtomicInteger();

		CountingDb(Context context) {
			super(context);
			open();
		}

		Cursor counted(Cursor cursor) {
			unclosed.incrementAndGet();
			return new CursorWrapper(cursor) {
				@Override
				public void close() {
					if (!isClosed())
						unclosed.decrementAndGet();
					super.close();
				}
			};
		}

		@Override
		public Cursor fetchRandomDate() {
			return counted(super.fetchRandomDate());
		}

		@Override
		public Cursor fetchMemoriesFromDate(Date date) {
			return counted(super.fetchMemoriesFromDate(date));
		}
	}

	/** Puts a CountingDb in place of the database that a screen or the service opened. */
	CountingDb countCursorsOf(Object owner) {
		CountingDb counting = new CountingDb(app);
		ReflectionHelpers.setField(owner, "mDbHelper", counting);
		return counting;
	}

	ActivityController<ViewDay> launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<ViewDay> controller = Robolectric.buildActivity(ViewDay.class, launcher).setup();
		settle();
		return controller;
	}

	/**
	 * An account already signed in, whose last jump to today was just now, so that a start does
	 * not sync.
	 */
	void signedIn(String username, String password) {
		db.updateNeedLogin(false);
		db.updateLastRefreshTime(new Date());
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString("username", username).putString("password", password).commit();
	}

	/** The five texts stored for a day. */
	String[] stored(Date date) {
		Cursor c = db.fetchMemoriesFromDate(date);
		String[] texts = new String[5];
		for (int i = 0; i < 5; i++)
			texts[i] = c.getString(c.getColumnIndex(new String[] {MemoriesDbAdapter.KEY_ONE, MemoriesDbAdapter.KEY_TWO,
					MemoriesDbAdapter.KEY_THREE, MemoriesDbAdapter.KEY_FOUR, MemoriesDbAdapter.KEY_FIVE}[i]));
		c.close();
		return texts;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}
}
