package altaren.memiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in and sync, against the sync server's replacement in stubs/, started for each test on
 * this machine with the account ann:secret.
 */
public class SyncTest extends AppHarness {

	static final String[] FIELDS = {"one", "two", "three", "four", "five"};

	Process server;
	String base;

	@Before
	public void startServer() throws IOException {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SyncServer.java", "0", "ann:secret")
			.redirectErrorStream(true).start();
		String listening = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		base = "http://127.0.0.1:" + listening.substring(listening.lastIndexOf(':') + 1);
		System.setProperty("memiary.server", base);
	}

	@After
	public void stopServer() throws InterruptedException {
		server.destroy();
		server.waitFor();
	}

	String post(String path, String form) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
			connection.setDoOutput(true);
			connection.getOutputStream().write(("username=ann&password=secret&" + form).getBytes(StandardCharsets.UTF_8));
			return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Sets a day on the server, as another device would. */
	void serverSets(Date date, String... texts) {
		StringBuilder form = new StringBuilder("date=" + MemiaryAPIHelper.MEMIARY_DATE_FORMAT.format(date));
		for (int i = 0; i < texts.length; i++)
			form.append('&').append(FIELDS[i]).append('=').append(URLEncoder.encode(texts[i], StandardCharsets.UTF_8));
		post("/api/setentries/", form.toString());
	}

	/** The server's entry for a day, as getentries answers it, or "" when it has none. */
	String serverDay(Date date) {
		Matcher entry = Pattern.compile("<entry><date>" + MemiaryAPIHelper.MEMIARY_DATE_FORMAT.format(date) + "</date>.*?</entry>")
			.matcher(post("/api/getentries/", "lastupdate=1970-01-01+00%3A00%3A00"));
		return entry.find() ? entry.group() : "";
	}

	/** Hands a finished activity's result back to ViewDay, which resumes after it, as on a phone. */
	static void returnResult(ActivityController<ViewDay> controller, Intent started, Activity finished) {
		controller.pause();
		shadowOf(controller.get()).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		controller.resume();
		settle();
	}

	static String[] memories(Activity activity) {
		return new String[] {text(activity, R.id.EditMemory1), text(activity, R.id.EditMemory2),
				text(activity, R.id.EditMemory3), text(activity, R.id.EditMemory4), text(activity, R.id.EditMemory5)};
	}

	/** Signed in, last synced an hour ago, on this device's clock and the server's alike. */
	void syncedAnHourAgo() {
		signedIn("ann", "secret");
		Date hourAgo = new Date(System.currentTimeMillis() - 3600000);
		db.updateLastSyncTime(hourAgo);
		db.updateOurLastSyncTime(hourAgo);
	}

	/** Syncs from the menu; the sync leaves no cursor open. */
	ViewDay launchAndSyncNow() throws InterruptedException {
		ViewDay activity = launch().get();
		CountingDb cursors = countCursorsOf(activity);
		activity.onMenuItemSelected(0, ViewDayTest.menuItem(activity, "Sync now"));
		await(() -> "Synced.".equals(ShadowToast.getTextOfLatestToast()));
		settle();
		assertEquals(0, cursors.unclosed.get());
		return activity;
	}

	@Test
	public void firstSignInFillsTheDatabaseFromTheServer() throws InterruptedException {
		serverSets(day(0), "coffee with Bo", "a long walk");
		serverSets(day(-1), "rain");
		ActivityController<ViewDay> controller = launch();
		ViewDay activity = controller.get();

		Intent loginIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		Login login = Robolectric.buildActivity(Login.class, loginIntent).setup().get();
		((EditText) login.findViewById(R.id.edit_username)).setText("ann");
		((EditText) login.findViewById(R.id.edit_password)).setText("secret");
		click(login, R.id.submitLogin);
		returnResult(controller, loginIntent, login);
		// Were the app stopped now, its next start would still sign in.
		assertEquals(LoggingIn.class.getName(), shadowOf(launch().get()).getNextStartedActivityForResult().intent.getComponent().getClassName());

		Intent loggingInIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(LoggingIn.class.getName(), loggingInIntent.getComponent().getClassName());
		LoggingIn loggingIn = Robolectric.buildActivity(LoggingIn.class, loggingInIntent).setup().get();
		await(loggingIn::isFinishing);
		returnResult(controller, loggingInIntent, loggingIn);

		await(() -> "Synced.".equals(ShadowToast.getTextOfLatestToast()));
		settle();
		assertEquals("coffee with Bo", text(activity, R.id.EditMemory1));
		assertEquals("a long walk", text(activity, R.id.EditMemory2));
		assertEquals("rain", stored(day(-1))[0]);
	}

	@Test
	public void wrongPasswordShowsTheErrorThenLoginAgain() throws InterruptedException {
		signedIn("ann", "guess");
		db.updateNeedLogin(true);
		ActivityController<ViewDay> controller = launch();

		Intent loggingInIntent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		LoggingIn loggingIn = Robolectric.buildActivity(LoggingIn.class, loggingInIntent).setup().get();
		await(() -> loggingIn.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
		assertEquals("Wrong username or password", text(loggingIn, R.id.errorText));

		click(loggingIn, R.id.errorButton);
		returnResult(controller, loggingInIntent, loggingIn);
		assertEquals(Login.class.getName(), shadowOf(controller.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
	}

	@Test
	public void anEditReachesTheServerWhenTheDayIsLeft() throws InterruptedException {
		signedIn("ann", "secret");
		ViewDay activity = launch().get();
		((EditText) activity.findViewById(R.id.EditMemory1)).setText("fish & chips");
		click(activity, R.id.nextButton);

		await(() -> "Done uploading.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(serverDay(day(0)).contains("<one>fish &amp; chips</one>"));
	}

	@Test
	public void syncNowBringsServerChangesAndUploadsLocalOnes() throws InterruptedException {
		syncedAnHourAgo();
		db.storeMemories(day(0), new Date(System.currentTimeMillis() - 7200000), "old", "", "", "", "");
		db.storeMemories(day(-1), new Date(), "written here", "", "", "", "");
		// A character that XML 1.0 does not allow, left out as the reply is read.
		serverSets(day(0), "changed\u0007 on the web");
		serverSets(day(-2), "new here");

		ViewDay activity = launchAndSyncNow();
		assertEquals("changed on the web", text(activity, R.id.EditMemory1));
		assertEquals("new here", stored(day(-2))[0]);
		await(() -> serverDay(day(-1)).contains("<one>written here</one>"));
	}

	@Test
	public void aDayChangedOnBothSidesIsMergedAndUploaded() throws InterruptedException {
		syncedAnHourAgo();
		db.storeMemories(day(0), new Date(System.currentTimeMillis() - 600000), "a walk", "a nap", "", "", "");
		serverSets(day(0), "a nap", "a call", "", "", "");

		ViewDay activity = launchAndSyncNow();
		// The server's edit is the later one: what both hold comes first, then the server's.
		String[] merged = {"a nap", "a call", "a walk", "", ""};
		assertArrayEquals(merged, memories(activity));
		await(() -> serverDay(day(0)).contains("<one>a nap</one><two>a call</two><three>a walk</three>"));
	}

	@Test
	public void mergeRules() throws InterruptedException {
		syncedAnHourAgo();
		Date later = new Date(System.currentTimeMillis() + 60000);
		// Our edit is the later one: ours come before the server's.
		db.storeMemories(day(-1), later, "tea", "a nap", "", "", "");
		serverSets(day(-1), "a nap", "a call", "", "", "");
		// The later side fills the five places first; what does not fit is dropped.
		db.storeMemories(day(-2), later, "a", "b", "c", "d", "e");
		serverSets(day(-2), "f", "g", "h", "i", "a");
		// Only the order differs: the server's copy is kept, with its time, and nothing is sent.
		db.storeMemories(day(-3), new Date(System.currentTimeMillis() - 600000), "y", "x", "", "", "");
		serverSets(day(-3), "x", "y", "", "", "");

		launchAndSyncNow();
		assertArrayEquals(new String[] {"a nap", "tea", "a call", "", ""}, stored(day(-1)));
		assertArrayEquals(new String[] {"a", "b", "c", "d", "e"}, stored(day(-2)));
		assertArrayEquals(new String[] {"x", "y", "", "", ""}, stored(day(-3)));
		Cursor unsent = db.fetchMemoriesFromDate(day(-3));
		assertNotEquals(0L, unsent.getLong(unsent.getColumnIndex(MemoriesDbAdapter.KEY_LASTUPDATE)));
		unsent.close();
		await(() -> serverDay(day(-1)).contains("<one>a nap</one><two>tea</two><three>a call</three>")
				&& serverDay(day(-2)).contains("<one>a</one><two>b</two><three>c</three><four>d</four><five>e</five>"));
	}

	@Test
	public void aFirstSyncLeavesOutAnEntryWhoseDateItCannotRead() throws Exception {
		signedIn("ann", "secret");
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/api/getentries/", exchange -> {
			byte[] reply = ("<memiary><status>true</status><entry><date>" + MemiaryAPIHelper.MEMIARY_DATE_FORMAT.format(day(-1))
					+ "</date><lastupdated>2026-01-01 10:00:00</lastupdated><one>rain</one></entry>"
					+ "<entry><date>18.12.2026</date><lastupdated>2026-01-01 10:00:00</lastupdated><one>snow</one></entry></memiary>")
				.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		other.start();
		System.setProperty("memiary.server", "http://127.0.0.1:" + other.getAddress().getPort());
		launchAndSyncNow();
		other.stop(0);
		assertEquals("rain", stored(day(-1))[0]);
	}

	@Test
	public void theDateFormatsHoldWhileSyncThreadsShareThem() throws Exception {
		List<Callable<Void>> threads = new ArrayList<>();
		for (int t = 0; t < 4; t++) {
			int offset = t * 1000;
			threads.add(() -> {
				for (int i = 0; i < 1000; i++) {
					Date date = day(offset + i);
					Date time = new Date(date.getTime() + i * 1000L);
					assertEquals(date, MemiaryAPIHelper.MEMIARY_DATE_FORMAT.parse(MemiaryAPIHelper.MEMIARY_DATE_FORMAT.format(date)));
					assertEquals(time, MemiaryAPIHelper.MEMIARY_LASTUPDATE_FORMAT.parse(MemiaryAPIHelper.MEMIARY_LASTUPDATE_FORMAT.format(time)));
				}
				return null;
			});
		}
		for (Future<Void> done : Executors.newFixedThreadPool(4).invokeAll(threads))
			done.get();
	}

	@Test
	public void withTheServerUnreachableTheAppGoesOfflineAndKeepsEditsHere() throws InterruptedException {
		signedIn("ann", "secret");
		server.destroy();
		server.waitFor();
		ViewDay activity = launch().get();
		activity.onMenuItemSelected(0, ViewDayTest.menuItem(activity, "Sync now"));
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Updates will be synced later."));

		((EditText) activity.findViewById(R.id.EditMemory1)).setText("offline note");
		click(activity, R.id.nextButton);
		assertEquals("offline note", stored(day(0))[0]);
		assertEquals("Syncing...", ShadowToast.getTextOfLatestToast());

		// Signing in then shows why it failed.
		LoggingIn loggingIn = Robolectric.buildActivity(LoggingIn.class).setup().get();
		await(() -> loggingIn.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
		assertTrue(text(loggingIn, R.id.errorText), text(loggingIn, R.id.errorText).contains("refused"));
	}
}
