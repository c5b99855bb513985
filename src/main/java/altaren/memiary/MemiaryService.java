/*
 * Runs in the background to fire a daily diary reminder and to refresh the home-screen widget,
 * choosing the job by the action of each start intent. A setup action reads the reminder
 * preferences, replaces the Timer and, when the reminder is on, schedules showNotification once a
 * day from the next occurrence of the chosen time. A widget action builds views from a randomly
 * drawn stored day and pushes them to every MemiaryWidget. Both paths share one MemoriesDbAdapter,
 * opened in onCreate and closed in onDestroy, and the timer task runs showNotification on the
 * Timer's own thread rather than the main thread.
 */
package altaren.memiary;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service to handle the reminder notification and widget updates.
 */
public class MemiaryService extends Service {

    /**
     * Fixed id, so each new reminder replaces the previous one in the status bar instead of
     * stacking up.
     */
    public static final int NOTIFICATION_ID = 0;
	public static final String REMINDER_TIME = "REMINDER_TIME";
	public static final String ACTION_SETUP_NOTIFICATION = "altaren.memiary.intent.action.setup_notification";
	public static final String ACTION_WIDGET_UPDATE = "altaren.memiary.intent.action.widget_update";
	public static final String ACTION_SHOW_NOTIFICATION = "altaren.memiary.intent.action.show_notification";
	private MemoriesDbAdapter mDbHelper;
    private NotificationManager mNM;
    private Timer mTimer;
    private Random random = new Random();

    @Override
    public void onCreate() {
    	if (ViewDay.DEBUG == true) Log.d("Memiary","Service created");
    	
    	mDbHelper = new MemoriesDbAdapter(this);
    	mDbHelper.open();
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Created here so that the first setup action has a timer to cancel.
        mTimer = new Timer();
    }

    /**
     * Entry point on platforms that predate onStartCommand; it routes to the same handler.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    	handleStart(intent, startId);
    }

    /**
     * Not calling super keeps the platform from also invoking onStart, so handleStart runs once
     * per start. START_STICKY asks the system to restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        return START_STICKY;
    }

    void handleStart(Intent intent, int startId) {
    	if (ViewDay.DEBUG == true) Log.d("Memiary","Received start id " + startId + ": " + intent);
    	
    	// A null intent, as when the system restarts the sticky service, or an intent with no
    	// action falls through both branches and does nothing.
    	String action = intent == null ? null : intent.getAction();
        if (action != null) {
	        if (action.equals(ACTION_SETUP_NOTIFICATION)) {
	            SharedPreferences prefs = PreferenceManager
	            .getDefaultSharedPreferences(this);
	            boolean reminder = prefs.getBoolean("reminder", false);
	            if (ViewDay.DEBUG == true) Log.d("Memiary","reminder: " + reminder);
	            // The time is kept as an HH:MM string and split on the colon below; for example
	            // "22:00" gives hour 22 and minute 0.
	            String reminderTime = prefs.getString("reminder_time", "22:00");
	            if (ViewDay.DEBUG == true) Log.d("Memiary","reminder time: " + reminderTime);
	            
	            Calendar c = Calendar.getInstance();
	            c.set(Calendar.HOUR_OF_DAY, Integer.valueOf(reminderTime.split(":")[0]));
	            c.set(Calendar.MINUTE, Integer.valueOf(reminderTime.split(":")[1]));
	            c.set(Calendar.SECOND, 0);
	            c.set(Calendar.MILLISECOND, 0);
	            // Moves a time that has already passed to tomorrow. At 23:10 with a 22:00 setting,
	            // the first run is tomorrow at 22:00; at 21:00 it is today at 22:00.
	            if (c.before(Calendar.getInstance())) {
	            	c.add(Calendar.DAY_OF_MONTH, 1);
	            }
	
	            if (ViewDay.DEBUG == true) Log.d("Memiary","MemiaryService: cancelling any previous timer");
	            if (ViewDay.DEBUG == true) Log.d("Memiary","MemiaryService: scheduling timer for " + c.toString());
	
	            // A cancelled Timer accepts no new tasks, so a fresh one is made after dropping
	            // the old schedule. This happens even when the reminder is off, which is how
	            // turning it off stops future notifications.
	            mTimer.cancel();
	            mTimer.purge();
	            mTimer = new Timer();
	            if (reminder == true) {
		            // Fixed-rate scheduling repeats every INTERVAL_DAY milliseconds, measured from
		            // the first run rather than from when each run finished.
		            mTimer.scheduleAtFixedRate(new TimerTask(){
		    			public void run(){
		    				showNotification();
		    			}
		    		}, c.getTime(), AlarmManager.INTERVAL_DAY);
	            }
	        } else if (action.equals(ACTION_WIDGET_UPDATE)) {

	        	// Builds new views and replaces the content of every widget instance of the
	        	// MemiaryWidget provider in one call.
	        	RemoteViews updateViews = buildUpdate(this);
	            ComponentName thisWidget = new ComponentName(this, MemiaryWidget.class);
	            AppWidgetManager manager = AppWidgetManager.getInstance(this);
	            manager.updateAppWidget(thisWidget, updateViews);

	        } else if (action.equals(ACTION_SHOW_NOTIFICATION)) {
	        	showNotification();
	        }
        }

    }
    
    /**
     * Starts from a bare widget layout, and that is what gets returned when the table is empty or
     * no draw finds written text. Up to five random days are drawn. A day whose five memories are
     * all blank is skipped. Each day that has text rebuilds the views, so the widget shows the
     * last successful draw.
     */
    public RemoteViews buildUpdate(Context context) {
    	RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);
    	
    	for (int i = 0; i < 5; ++i) {
            Cursor randomDay = mDbHelper.fetchRandomDate();
            // No row means the memories table is empty, so further draws cannot succeed.
            if (randomDay.isAfterLast()) {
            	randomDay.close();
            	break;
            }
            List<String> memories = new ArrayList<String>();
            memories.add(randomDay.getString(randomDay.getColumnIndex(MemoriesDbAdapter.KEY_ONE)));
            memories.add(randomDay.getString(randomDay.getColumnIndex(MemoriesDbAdapter.KEY_TWO)));
            memories.add(randomDay.getString(randomDay.getColumnIndex(MemoriesDbAdapter.KEY_THREE)));
            memories.add(randomDay.getString(randomDay.getColumnIndex(MemoriesDbAdapter.KEY_FOUR)));
            memories.add(randomDay.getString(randomDay.getColumnIndex(MemoriesDbAdapter.KEY_FIVE)));
            
            // Collects the indexes of slots holding non-empty text; for example, with only one and
            // four filled the list is [0, 3].
            List<Integer> writtenMemories = new ArrayList<Integer>();
            if (memories.get(0) != null && memories.get(0).length() > 0) writtenMemories.add(0);
    		if (memories.get(1) != null && memories.get(1).length() > 0) writtenMemories.add(1);
    		if (memories.get(2) != null && memories.get(2).length() > 0) writtenMemories.add(2);
    		if (memories.get(3) != null && memories.get(3).length() > 0) writtenMemories.add(3);
    		if (memories.get(4) != null && memories.get(4).length() > 0) writtenMemories.add(4);
    		if (writtenMemories.size() == 0) {
    			randomDay.close();
    			continue;
    		}
    		
    		// Picks uniformly among the filled slots: with [0, 3], nextInt(2) returning 1 chooses
    		// memory four.
    		String chosenMemory = memories.get(writtenMemories.get(random.nextInt(writtenMemories.size())));
    		
    		// Fresh views for each success, so no text or click target from an earlier draw
    		// carries over.
    		updateViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);
    		updateViews.setTextViewText(R.id.memoryText, chosenMemory);
    		
    		// Tapping the memory text opens ViewDay with the GOTO_DAY action and this day's stored
    		// date as the extra.
    		Intent openToDay = new Intent(ViewDay.ACTION_GOTO_DAY, null, this, ViewDay.class);
        	openToDay.putExtra(ViewDay.GOTO_DAY_DATE, randomDay.getLong(randomDay.getColumnIndex(MemoriesDbAdapter.KEY_DATE)));
        	randomDay.close();
        	PendingIntent pending = PendingIntent.getActivity(this, 0, openToDay, PendingIntent.FLAG_UPDATE_CURRENT);
        	updateViews.setOnClickPendingIntent(R.id.memoryText, pending);

    	}
    	
    	return updateViews;
    }
    
    @Override
    public void onDestroy() {
    	if (ViewDay.DEBUG == true) Log.d("Memiary","Service Destroyed");
    	// Stops the reminder timer and releases the database helper opened in onCreate.
    	mTimer.cancel();
    	mDbHelper.close();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    /**
     * Show the reminder notification unless enough memories were written today.
     */
    private void showNotification() {
    	// store the settings of the preferences
    	SharedPreferences prefs = PreferenceManager
    							.getDefaultSharedPreferences(this);
    	// An empty ringtone choice, which is also the default, leaves the notification without a
    	// custom sound.
    	String ringtone = prefs.getString("reminder_ringtone_choice", "");
    	boolean led = prefs.getBoolean("reminder_led", true);
    	boolean vibrate = prefs.getBoolean("reminder_vibrate", true);
        
    	// The threshold is stored as a string preference, with a default of 4, and parsed to an
    	// int here.
    	int memoryCount = Integer.parseInt(prefs.getString("reminder_memory_count", "4"));
    	
    	if (ViewDay.DEBUG == true) Log.d("Memiary","Need " + memoryCount + " memories to avoid notification");
    	
    	// check if there's enough memories for today
    	Calendar c = Calendar.getInstance();
    	// Midnight today in local time. fetchMemoriesFromDate matches the stored milliseconds
    	// exactly, so today's row is found only if it was stored at this same instant.
    	c.set(Calendar.HOUR_OF_DAY, 0);
    	c.set(Calendar.MINUTE, 0);
    	c.set(Calendar.SECOND, 0);
    	c.set(Calendar.MILLISECOND, 0);
    	
    	Cursor memories = mDbHelper.fetchMemoriesFromDate(c.getTime());
        try {
	        // No row for today counts as zero memories written, so the reminder is shown whatever
	        // the threshold is.
	        if (memories.isAfterLast()) {
	        	if (ViewDay.DEBUG == true) Log.d("Memiary","No memories for today");
	        } else {
	        	String one = memories.getString(memories.getColumnIndex(MemoriesDbAdapter.KEY_ONE));
	            String two = memories.getString(memories.getColumnIndex(MemoriesDbAdapter.KEY_TWO));
	            String three = memories.getString(memories.getColumnIndex(MemoriesDbAdapter.KEY_THREE));
	            String four = memories.getString(memories.getColumnIndex(MemoriesDbAdapter.KEY_FOUR));
	            String five = memories.getString(memories.getColumnIndex(MemoriesDbAdapter.KEY_FIVE));
	            
	            int writtenMemories = 0;
	            if (one != null && one.length() > 0) writtenMemories++;
	    		if (two != null && two.length() > 0) writtenMemories++;
	    		if (three != null && three.length() > 0) writtenMemories++;
	    		if (four != null && four.length() > 0) writtenMemories++;
	    		if (five != null && five.length() > 0) writtenMemories++;
	    		
	    		if (ViewDay.DEBUG == true) Log.d("Memiary","Found " + writtenMemories + " memories for today");
	    		
	    		// Enough has been written. With the default of 4, a day with four or five filled
	    		// slots gets no reminder. The finally block still closes the cursor on this
	    		// return.
	    		if (writtenMemories >= memoryCount) return;
	        }
	        
        } finally {
        	memories.close();
        }
    	
		// Same text for the ticker and the expanded notification
        CharSequence text = getText(R.string.reminder_details);

        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.notification, text,
                System.currentTimeMillis());
        // Removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // led
        if (led == true) {
            // Blinks 300 ms on and 1000 ms off while the notification is pending.
            notification.ledARGB = 0xff00ff00;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
        
        // ringtone
        if (ringtone.length() > 0) notification.sound = Uri.parse(ringtone);

        // vibration
        if (vibrate == true) notification.defaults |= Notification.DEFAULT_VIBRATE;
        
        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ViewDay.class), 0);
        
        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, getText(R.string.reminder_title),
                       text, contentIntent);

        // Send the notification.
        mNM.notify(NOTIFICATION_ID, notification);
    }
}
