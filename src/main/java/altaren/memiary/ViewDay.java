/*
 * Shows and edits the five memory entries of one day, keeps them in a local database through
 * MemoriesDbAdapter, and syncs them with a server through MemiaryAPIHelper, whose results come
 * back through the IMemiaryAPIResultsReceiver callbacks below. Every navigation path first saves
 * pending edits with updateServerIfNecessary, then animateToDay switches mCurrentDay and showDay
 * reloads the fields and records their starting text, which is the baseline for the next save.
 * onResume either starts the login flow or calls setup, which jumps to today and syncs at most
 * once an hour. gotEntries merges server days with local rows on a background thread, uploads
 * merged results and then advances the stored sync times. The activity hands itself to its
 * successor on rotation, so the open database, current day and offline flag survive.
 */
package altaren.memiary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ViewDay extends Activity implements IMemiaryAPIResultsReceiver, SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * DEBUG gates every Log.d call in the class and is computed once when the class loads, so
	 * changing LOGLEVEL afterwards does not change DEBUG.
	 */
	public static int LOGLEVEL = 1;
	public static boolean DEBUG = (LOGLEVEL > 0);
	public static final String APP_LOG_TAG = "Memiary";
	/**
	 * Static, so it is shared by every instance, including one recreated after rotation;
	 * syncEntries checks it and sets it before requesting entries, so a second request is not
	 * started while this is true.
	 */
	public static boolean mCurrentlySyncing = false;

    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    
	public static final String ACTION_GOTO_DAY = "altaren.memiary.intent.action.GOTO_DAY";
	public static final String GOTO_DAY_DATE = "GOTO_DAY_DATE";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int ACTIVITY_LOGIN = 0;
    private static final int ACTIVITY_SETTINGS = 1;
    private static final int ACTIVITY_LOGGING_IN = 2;
    
    /**
     * Menu item ids start at Menu.FIRST and are dispatched in onMenuItemSelected.
     */
    private static final int MENU_SETTINGS_ID = Menu.FIRST;
    private static final int MENU_GOTO_DAY_ID = Menu.FIRST+1;
    private static final int MENU_SYNC_NOW_ID = Menu.FIRST+2;

    /**
     * Ids passed to showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_DATEPICK_ID = 0;
    private static final int DIALOG_ERROR = 1;
    
	/**
	 * Set by ShowErrorDialog just before it shows DIALOG_ERROR; onCreateDialog appends it to the
	 * error text.
	 */
	private String mCurrentErrorMessage;

    /**
     * Created with the activity, so it is bound to the UI thread; background threads and callbacks
     * post all view changes and toasts through it.
     */
    private Handler mHandler = new Handler();
    
    /**
     * Always midnight local time of the day on screen; every database read and write for the
     * visible day is keyed by this value.
     */
    private Date mCurrentDay;
    /**
     * Last sync time as stored from the server offset, passed to getEntries as the cutoff for
     * changes to fetch; mOurLastSyncTime is the device time of that sync and finds local edits
     * made since; mLastRefreshTime gates setup's hourly jump to today.
     */
    private Date mLastSyncTime;
    private Date mOurLastSyncTime;
    private Date mLastRefreshTime;

    private EditText mMemOne;
    private EditText mMemTwo;
    private EditText mMemThree;
    private EditText mMemFour;
    private EditText mMemFive;
    /**
     * Field contents as loaded by showDay; updateServerIfNecessary treats any field whose text
     * differs from its start text as an edit.
     */
    private String mMemOneStartText;
    private String mMemTwoStartText;
    private String mMemThreeStartText;
    private String mMemFourStartText;
    private String mMemFiveStartText;

    private MemoriesDbAdapter mDbHelper;
    
    /**
     * Loaded from the database in onCreate; onResume calls login when it is true and setup
     * otherwise.
     */
    private boolean mNeedLogin;
    
    /**
     * Set when an API call fails; while true, edits are saved only locally. Each onResume clears
     * it so uploads are tried again.
     */
    private boolean mOfflineMode = false;
    /**
     * True only for the first setup after a rotation, so that rotating the screen never triggers a
     * sync.
     */
    private boolean mJustReconfigured = false;
    
    /**
     * Lets the anonymous Runnables below pass the activity to MemiaryAPIHelper and call showDay.
     */
    private ViewDay mSelf = this;

    /**
     * The left pair is used when moving to a later day and the right pair when moving to an
     * earlier one.
     */
    private Animation mOutRight;
    private Animation mInRight;
    private Animation mOutLeft;
    private Animation mInLeft;
    
    /**
     * Captured when the settings screen opens, so onSharedPreferenceChanged can tell a real
     * account change from the same name being saved again.
     */
    private String mUsernameBeforeSettings;
    
    /**
     * Set by onRetainNonConfigurationInstance; onDestroy then leaves the database open for the
     * next instance and onStop skips submitting stack traces.
     */
    private boolean mBeingDestroyedForReconfiguration = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (DEBUG) Log.d(APP_LOG_TAG, "Being created...");
        
        // Registered here and unregistered in onDestroy, so changes made in the Preferences
        // activity reach onSharedPreferenceChanged for as long as this instance exists.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

        if (DEBUG) Log.d(APP_LOG_TAG, "Setting view...");
        setContentView(R.layout.main);
        
	    mOutRight = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
	    mInRight = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
	    mOutLeft = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
	    mInLeft = AnimationUtils.loadAnimation(this, R.anim.push_left_in);

	    if (DEBUG) Log.d(APP_LOG_TAG, "Hooking up to exception submitter...");
	    ExceptionHandler.register(this);
	    
		if (DEBUG) Log.d(APP_LOG_TAG, "Getting the current date...");
		// Truncates now to midnight so every instant of a day maps to one key; for example
		// 14:37:05.120 becomes 00:00:00.000 of the same date.
		Calendar c = Calendar.getInstance();
	    c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    	mCurrentDay = c.getTime();

    	if (DEBUG) Log.d(APP_LOG_TAG, "Checking if we just got re-configured...");
    	// Non-null only when the previous instance returned itself from
    	// onRetainNonConfigurationInstance; then its day, offline flag and already open adapter
    	// are taken over instead of opening a second database connection.
    	ViewDay vd = (ViewDay)getLastNonConfigurationInstance();

    	if (DEBUG) Log.d(APP_LOG_TAG, "Deciding what to do based on whether we were re-configured...");
    	if (vd != null)
    	{
	    	if (DEBUG) Log.d(APP_LOG_TAG, "We were rotated. Persisting some data. Database is " + (vd.mDbHelper == null ? "null" : "not null"));
    		mCurrentDay = vd.mCurrentDay;
    		mOfflineMode = vd.mOfflineMode;
    		// Makes the next setup skip its sync and then clears the flag.
    		mJustReconfigured = true;
    		mDbHelper = vd.mDbHelper;
    	}
    	else
    	{
    		if (DEBUG) Log.d(APP_LOG_TAG, "We were not rotated. Opening a fresh database object.");
            mDbHelper = new MemoriesDbAdapter(this);
            mDbHelper.open();
    	}

    	// The three columns hold milliseconds and become Date objects; the cursor is read without
    	// a move call, at whatever row fetchSyncTimes leaves it.
    	Cursor lastSyncCursor = mDbHelper.fetchSyncTimes();
        mLastSyncTime = new Date(lastSyncCursor.getLong(lastSyncCursor.getColumnIndex("synctime")));
        mOurLastSyncTime = new Date(lastSyncCursor.getLong(lastSyncCursor.getColumnIndex("oursynctime")));
        mLastRefreshTime = new Date(lastSyncCursor.getLong(lastSyncCursor.getColumnIndex("lastrefreshtime")));
        lastSyncCursor.close();
        
        mNeedLogin = mDbHelper.fetchNeedLogin();
        if (DEBUG) Log.d(APP_LOG_TAG, "Starting up, last sync time was " + mLastSyncTime + ". Need login = " + mNeedLogin + ". Out last sync time = " + mOurLastSyncTime + ". Last refresh = " + mLastRefreshTime);
        
        mMemOne = (EditText)findViewById(R.id.EditMemory1);
        mMemTwo = (EditText)findViewById(R.id.EditMemory2);
        mMemThree = (EditText)findViewById(R.id.EditMemory3);
        mMemFour = (EditText)findViewById(R.id.EditMemory4);
        mMemFive = (EditText)findViewById(R.id.EditMemory5);
        
        // Each navigation button saves edits for the day still shown before computing the target,
        // because mCurrentDay only changes once the out animation ends.
        View go = findViewById(R.id.nextButton);
        go.setOnClickListener(new View.OnClickListener() {
            @Override
       public void onClick(View v) {
                updateServerIfNecessary();

            	// Adding one DATE to a midnight value keeps it at midnight and rolls over months;
            	// 31 January becomes 1 February.
            	Calendar c = Calendar.getInstance();
           	 	c.setTime(mCurrentDay);
           	 	c.add(Calendar.DATE, +1);
           	 	
           	 	animateToDay(c.getTime());
            }
        });
        
        go = findViewById(R.id.previousButton);
        go.setOnClickListener(new View.OnClickListener() {
            @Override
       public void onClick(View v) {
            	updateServerIfNecessary();

                Calendar c = Calendar.getInstance();
           	 	c.setTime(mCurrentDay);
           	 	c.add(Calendar.DATE, -1);
           	 	
           	 	animateToDay(c.getTime());
            }
        });
        
        go = findViewById(R.id.todayButton);
        go.setOnClickListener(new View.OnClickListener() {
            @Override
       public void onClick(View v) {
            	updateServerIfNecessary();

                // Rebuilds midnight of the current date the same way onCreate does, so the
                // comparison in animateToDay sees an equal value when today is already shown.
                Calendar c = Calendar.getInstance();
           	    c.set(Calendar.HOUR_OF_DAY, 0);
    	        c.set(Calendar.MINUTE, 0);
    	        c.set(Calendar.SECOND, 0);
    	        c.set(Calendar.MILLISECOND, 0);
           	 	
           	    animateToDay(c.getTime());
            }
        });
    }

    /**
     * Picks the slide direction by comparing the target with mCurrentDay: a later day slides left,
     * an earlier day slides right, and the same day returns with no animation and no reload. The
     * out animation's end listener switches the day and calls showDay, so the content changes
     * while the view is off screen, and then starts the matching in animation. The listener is set
     * again on each call, replacing the one captured for an earlier target.
     */
    protected void animateToDay(final Date day)
    {
        final Animation out;
        final Animation in;
        
        // Decide which animations to use
        if (day.getTime() > mCurrentDay.getTime())
        {
        	out = mOutLeft;
        	in = mInLeft;
        }
        else if (day.getTime() < mCurrentDay.getTime())
        {
        	out = mOutRight;
        	in = mInRight;
        }
        else
        	return;
        
        // Setup the animations to swap the layout in the middle of the move
	    final View memoryScrollView = findViewById(R.id.MemoryScrollView);
	    out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Only here does mCurrentDay change, after the old content has slid out.
				mCurrentDay = day;
				showDay();
				memoryScrollView.startAnimation(in);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
	    });

	    // Start the animation
	    memoryScrollView.startAnimation(out);
    }

	@Override
	protected void onPause()
    {
        super.onPause();
        if (DEBUG) Log.d(APP_LOG_TAG, "Pausing...");
    	// Saves pending edits whenever the activity leaves the foreground, including just before a
    	// rotation.
    	updateServerIfNecessary();
    }
    
	@Override
	protected void onResume()
    {
        super.onResume();
        if (DEBUG) Log.d(APP_LOG_TAG, "Resuming...");
        
        // Every resume returns to online mode so the next edit tries to upload again.
        mOfflineMode = false;
        
        // showDay posts its work to mHandler, so the reload runs after onResume returns.
        showDay();
        
        // run() is called rather than start(), so login or setup executes on the UI thread inside
        // onResume.
        new Thread(new Runnable() {
	        @Override
	        public void run() {
		        if (mNeedLogin)
		        {
			        login();
		        }
		        else
		        {
			        setup();
		        }
	        }}).run();
    }
    
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Returning the whole activity lets onCreate of the next instance read its fields
		// directly.
		super.onRetainNonConfigurationInstance();
		if (DEBUG) Log.d(APP_LOG_TAG, "Retaining self for configuration change");
		mBeingDestroyedForReconfiguration = true;
		return this;
	}


	@Override
	protected void onDestroy()
    {
        super.onDestroy();
        if (DEBUG) Log.d(APP_LOG_TAG, "Being destroyed...");
        // The adapter is closed only on a real destroy; on rotation its ownership passes to the
        // next instance through mDbHelper.
        if (!mBeingDestroyedForReconfiguration)
        {
            if (DEBUG) Log.d(APP_LOG_TAG, "Closing database.");
            mDbHelper.close();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

	/**
	 * Compares each field with the text it had after showDay; if any differ, uploads all five
	 * (unless offline) and writes the day to the database, stamped with the current device time,
	 * which gotEntries later compares with the sync cutoff.
	 */
	private void updateServerIfNecessary()
	{
		String one = mMemOneStartText;
    	String two = mMemTwoStartText;
    	String three = mMemThreeStartText;
    	String four = mMemFourStartText;
    	String five = mMemFiveStartText;
    	String newOne = mMemOne.getText().toString();
    	String newTwo = mMemTwo.getText().toString();
    	String newThree = mMemThree.getText().toString();
    	String newFour = mMemFour.getText().toString();
    	String newFive = mMemFive.getText().toString();
    	
    	boolean startedSync = false;
    	if (!stringsAreSame(one, newOne))
    		startedSync = true;
    	if (!stringsAreSame(two, newTwo))
    		startedSync = true;
    	if (!stringsAreSame(three, newThree))
    		startedSync = true;
    	if (!stringsAreSame(four, newFour))
    		startedSync = true;
    	if (!stringsAreSame(five, newFive))
    		startedSync = true;
    	
    	if (startedSync)
    	{
    		if (DEBUG) Log.d(APP_LOG_TAG, "A textbox has changed. Updating the server and database...");
    		
    		if (!mOfflineMode)
    		{
    			Toast tstart = Toast.makeText(this, "Uploading changes...", Toast.LENGTH_SHORT);
    			tstart.show();
    			MemiaryAPIHelper.setEntries(ViewDay.this, mCurrentDay,
						newOne,
						newTwo,
						newThree,
						newFour,
						newFive,
						true);	
    		}
    		else
    		{
    			if (DEBUG) Log.d(APP_LOG_TAG, "We are in offline mode, so not updating the server...");
    		}

    		// An empty cursor is after-last at once, which means no row exists for the day, so the
    		// row is inserted; otherwise the existing row is updated.
    		Cursor c = mDbHelper.fetchMemoriesFromDate(mCurrentDay);
            if (c.isAfterLast())
		        mDbHelper.storeMemories(mCurrentDay, new Date(), newOne, newTwo, newThree, newFour, newFive);
            else
		        mDbHelper.updateMemories(mCurrentDay, new Date(), newOne, newTwo, newThree, newFour, newFive);
        
            c.close();
    	}
	}

	/**
	 * Treats null and empty as equal so an unloaded field does not count as an edit; for example
	 * (null, "") gives true, ("a", "a") gives true and ("a", null) gives false.
	 */
	private boolean stringsAreSame(String a, String b)
	{
		if ((a == null || a.length() == 0) &&
			(b == null || b.length() == 0))
			return true;
		
		if (a != null && a.equals(b))
			return true;
		
		if (b != null && b.equals(a))
			return true;
		
		return false;
	}
    
	@Override
	public void onStop()
	{
		super.onStop();
        if (DEBUG) Log.d(APP_LOG_TAG, "Stopping...");
        
        // Stack traces are submitted only when stopping for real, not for a rotation.
        if (!mBeingDestroyedForReconfiguration)
        {
        	if (DEBUG) Log.d(APP_LOG_TAG, "Submitting stack traces to trace.nullwire.com");
	        ExceptionHandler.submitStackTraces();
        }
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
        if (DEBUG) Log.d(APP_LOG_TAG, "Starting...");
	}
	
	/**
	 * Jumps to today and syncs only if more than an hour has passed since mLastRefreshTime. For
	 * example, with a last refresh at 09:10, the threshold is 10:10, so at 10:05 nothing happens
	 * and at 10:11 the view returns to today and a sync starts. The new refresh time is stored in
	 * the database so the hour counts across restarts.
	 */
	private void setup()
    {
    	Calendar now = Calendar.getInstance();
    	now.setTimeInMillis(System.currentTimeMillis());
    	
    	Calendar lastRefresh = Calendar.getInstance();
    	lastRefresh.setTime(mLastRefreshTime);
    	lastRefresh.add(Calendar.HOUR_OF_DAY, 1);
    	
    	boolean shouldRefreshToCurrentTime = now.compareTo(lastRefresh) > 0;
    			
    	if (shouldRefreshToCurrentTime)
    	{
            mLastRefreshTime = new Date();
            mDbHelper.updateLastRefreshTime(mLastRefreshTime);

            Calendar c = Calendar.getInstance();
    	    c.set(Calendar.HOUR_OF_DAY, 0);
	        c.set(Calendar.MINUTE, 0);
	        c.set(Calendar.SECOND, 0);
	        c.set(Calendar.MILLISECOND, 0);
	    	mCurrentDay = c.getTime();
	        
            showDay();
    	}

        // A start from the widget opens the day that it carries, after any jump to today, and
        // only once.
        if (ACTION_GOTO_DAY.equals(getIntent().getAction()))
        {
            mCurrentDay = new Date(getIntent().getLongExtra(GOTO_DAY_DATE, mCurrentDay.getTime()));
            setIntent(new Intent(this, ViewDay.class));
        }
        
        // A rotation never syncs, even when the hour has passed; mJustReconfigured is then cleared
        // so the following setup behaves normally.
        if (!mJustReconfigured && shouldRefreshToCurrentTime)
        	syncEntries();
     
        if (mJustReconfigured)
        	mJustReconfigured = false;
    }

    /**
     * Guarded by the static mCurrentlySyncing flag so overlapping getEntries requests are not
     * sent; the result arrives in gotEntries or errorGettingEntries.
     */
    private void syncEntries()
    {
        if (!mCurrentlySyncing)
        {        
            Toast tstart = Toast.makeText(ViewDay.this, "Syncing...", Toast.LENGTH_SHORT);
            tstart.show();
            
            if (DEBUG) Log.d(APP_LOG_TAG, "Starting a sync...");
	        mCurrentlySyncing = true;
	        // The server is asked only for changes after mLastSyncTime; an epoch value fetches
	        // everything.
	        MemiaryAPIHelper.getEntries(this, mLastSyncTime);
        }
        else
        {
        	if (DEBUG) Log.d(APP_LOG_TAG, "Already syncing, so not starting another...");
        }
    }
    
    @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
   		if (DEBUG) Log.d(APP_LOG_TAG, "ViewDay: Activity result received");

   		// Cancelling the login screen closes the app; a failed LoggingIn attempt drops the saved
   		// password, so the following onResume calls login, which opens the login screen for new
   		// credentials.
   		if (resultCode == Activity.RESULT_CANCELED)
   		{
	        switch(requestCode) {
	        case(ACTIVITY_LOGIN):
		        if (DEBUG) Log.d(APP_LOG_TAG, "Login screen cancelled, exiting...");
	            finish();
	            break;
	        case (ACTIVITY_LOGGING_IN):
		        if (DEBUG) Log.d(APP_LOG_TAG, "Logging in failed, returning to login screen...");
		        PreferenceManager.getDefaultSharedPreferences(this).edit().remove(KEY_PASSWORD).commit();
		        break;
	        }
   		}
   		else if (resultCode == Activity.RESULT_OK)
   		{
	        switch(requestCode) {
	        case(ACTIVITY_LOGIN):
	        	// onActivityResult runs before onResume, so with mNeedLogin true the following
	        	// onResume calls login again, which now finds the saved credentials and starts
	        	// LoggingIn.
	        	mNeedLogin = true;
	        	mDbHelper.updateNeedLogin(true);
	            break;
	        case (ACTIVITY_LOGGING_IN):
		        // A successful login resets the sync time to the epoch and clears the local
		        // database, so the next getEntries returns every entry for the account. With
		        // mLastSyncTime at zero, gotEntries also skips its pass that uploads local edits.
		        if (DEBUG) Log.d(APP_LOG_TAG, "Logging in activity complete, resetting database...");
		        mLastSyncTime = new Date(0);
		        mDbHelper.resetDatabase();
            	mNeedLogin = false;
            	mDbHelper.updateNeedLogin(false);
            	syncEntries();

	        break;
	        }
   		}
   }
    
   /**
    * Both paths return through onActivityResult: missing or empty credentials open Login, saved
    * ones open LoggingIn.
    */
   private void login()
   {
	   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
       String username = prefs.getString(KEY_USERNAME, null);
       String password = prefs.getString(KEY_PASSWORD, null);
       
       if (username == null || username.length() == 0 || password == null || password.length() == 0)
       {
    	   if (DEBUG) Log.d(APP_LOG_TAG, "ViewDay: Empty username or password found, launching first-time entry...");
	       Intent i = new Intent(this, Login.class);
	       startActivityForResult(i, ACTIVITY_LOGIN);
       }
       else
       {
    	  if (DEBUG) Log.d(APP_LOG_TAG, "ViewDay: Need login, so launching LoggingIn...");
          Intent i = new Intent(this, LoggingIn.class);
          startActivityForResult(i, ACTIVITY_LOGGING_IN);
       }
   }

   /**
    * Clears only the five edit fields; the database and the start texts are left unchanged.
    */
   private void blankDay()
   {
    	mMemOne.setText(null);
    	mMemTwo.setText(null);
    	mMemThree.setText(null);
    	mMemFour.setText(null);
    	mMemFive.setText(null);
   }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    super.onCreateOptionsMenu(menu);
	    menu.add(0, MENU_SETTINGS_ID, 0, R.string.menu_settings);
	    menu.add(0, MENU_GOTO_DAY_ID, 0, R.string.menu_goto_day);
	    menu.add(0, MENU_SYNC_NOW_ID, 0, R.string.menu_sync_now);
	    return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    boolean result;
	    switch (item.getItemId())
	    {
	        case MENU_SETTINGS_ID:
	        	// Recorded before Preferences opens so onSharedPreferenceChanged can compare the
	        	// new name with it.
	        	mUsernameBeforeSettings = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_USERNAME, null);
	        	
	        	Intent settingsActivity = new Intent(getBaseContext(), Preferences.class);
	            startActivityForResult(settingsActivity, ACTIVITY_SETTINGS);
	            
	            result = true;
	            break;
	            
	        case MENU_GOTO_DAY_ID:
	        	showDialog(DIALOG_DATEPICK_ID);
	            result = true;
	        	break;
	        case MENU_SYNC_NOW_ID:
	        	syncEntries();
	        	result = true;
	        	break;
	        default:
	        	result = super.onMenuItemSelected(featureId, item);
	        	break;
	    }
	    return result;
	}
	
	/**
	 * Saves edits for the current day, then moves to the chosen date. monthOfYear is zero-based,
	 * as Calendar.MONTH expects, so it is passed through unchanged; the time and milliseconds are
	 * zeroed so the value equals other midnight keys.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = 
        new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, 
                              int monthOfYear, int dayOfMonth) {
        	updateServerIfNecessary();

        	Calendar c = Calendar.getInstance();
        	c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
        	c.set(Calendar.MILLISECOND, 0);
        	
       	 	animateToDay(c.getTime());
        }
    };
    
    @Override
	protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
    	
        switch(id) {
        case DIALOG_DATEPICK_ID:
	        Calendar c = Calendar.getInstance();
	        c.setTime(mCurrentDay);
	        // The picker opens on the day being shown.
	        dialog = new DatePickerDialog(this, mDateSetListener,  c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        	break;
        case DIALOG_ERROR:
        	AlertDialog.Builder ad = new AlertDialog.Builder(this);
               ad.setMessage("An error has occurred. It has been sent to the developer.\n\n" + mCurrentErrorMessage)
               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            	   public void onClick(DialogInterface dialog, int whichButton)
            	   {
            		   dialog.dismiss();
            	   }
               });
               dialog = ad.create();
        	break;
        }
        return dialog;
    }

    /**
     * Reports the exception, then shows it with the explanation; the dialog is shown only while
     * the activity is not finishing.
     */
    private void ShowErrorDialog(Exception e, String explanation)
    {
        DefaultExceptionHandler.SendException(e);

    	mCurrentErrorMessage = e.getMessage() + "\n\n" + explanation;
    	
    	if (!isFinishing())
    		showDialog(DIALOG_ERROR);
    }
    
    @Override
	public Context getContext()
    {
    	return this;
    }
    
    /**
     * Runs on a new thread because it does database work for every returned day. A day missing
     * locally is inserted as is. A day whose local lastUpdate is before the cutoff was not edited
     * here since the last sync, so the server copy overwrites it. Otherwise both sides changed it,
     * and Sync merges the two lists, with the newer side as lates. A merged result is uploaded and
     * stored; equal timestamps or a merge that matches the server store the server copy. A second
     * pass then uploads local edits the server did not return, and finally both sync times are
     * advanced.
     */
    @Override
	public void gotEntries(boolean status, String message, String errorMessage, long timeDiff, final List<MemiaryDay> memories)
	{
    	new Thread(new Runnable()
        {
    		@Override
    		public void run()
    		{
		    	List<Date> syncedDates = new ArrayList<Date>();
		    	
		    	if (DEBUG) Log.d(APP_LOG_TAG, "Got " + memories.size() + " updates from server...");
		    	for (MemiaryDay memDay : memories)
		    	{
		    		syncedDates.add(memDay.mDate);
		    		
		    		List<String> syncedItems = null;
		    		Cursor curDay = mDbHelper.fetchMemoriesFromDate(memDay.mDate);
		    		if (curDay.isAfterLast())
		    		{
		    			// Wasn't in DB, just add
				        if (DEBUG) Log.d(APP_LOG_TAG, "Entry was new to us. Server change date: " + memDay.mDate);
		    			mDbHelper.storeMemories(memDay.mDate, memDay.mLastUpdate, memDay.mOne, memDay.mTwo, memDay.mThree, memDay.mFour, memDay.mFive);
		    			curDay.close();
		    		}
		    		else
		    		{
		    			Date ourLastUpdate = new Date(curDay.getLong(curDay.getColumnIndex("lastUpdate")));
		    			// mLastSyncTime is stored as device time minus timeDiff, so adding
		    			// timeDiff puts the cutoff back on the device clock that lastUpdate uses;
		    			// with timeDiff 5000 ms, a stored 12:00:00 becomes a cutoff of 12:00:05.
		    			if  (ourLastUpdate.compareTo(new Date(mLastSyncTime.getTime() + timeDiff)) < 0)
		    			{
		    				// This is an updated entry, and we haven't changed it since last sync, so just overwrite
					        if (DEBUG) Log.d(APP_LOG_TAG, "Entry existed but we hadn't changed it since sync. Server change date: " + memDay.mDate);
			    			mDbHelper.updateMemories(memDay.mDate, memDay.mLastUpdate, memDay.mOne, memDay.mTwo, memDay.mThree, memDay.mFour, memDay.mFive);
			    			curDay.close();
		    			}
		    			else
		    			{
		    				Date theirLastUpdate = memDay.mLastUpdate;
						        
			        		if (DEBUG) Log.d(APP_LOG_TAG, "Entry was changed on server and by us: " + memDay.mDate + "  Sync required. Our update: " + ourLastUpdate + "  Their update: " + theirLastUpdate);
						    
						    // Negative when the local edit is older than the server's, positive
						    // when it is newer; zero leaves syncedItems null.
						    int comparison = ourLastUpdate.compareTo(theirLastUpdate);

			        		List<String> servers = new ArrayList<String>(Arrays.asList(new String[] {
										    				memDay.mOne,
										    				memDay.mTwo,
										    				memDay.mThree,
										    				memDay.mFour,
										    				memDay.mFive }));
			        		List<String> databases = new ArrayList<String>(Arrays.asList(new String[] {
										    				curDay.getString(curDay.getColumnIndex("one")),
										    				curDay.getString(curDay.getColumnIndex("two")),
										    				curDay.getString(curDay.getColumnIndex("three")),
										    				curDay.getString(curDay.getColumnIndex("four")),
										    				curDay.getString(curDay.getColumnIndex("five")) }));
		        			
				        	curDay.close();
		    			
					        if (comparison < 0)
					        {
					    		// Their update was later than ours, so their server info goes
					        	// first in the merge.
					        	syncedItems = Sync(databases, servers, true);
					        }
					        else if (comparison > 0)
					        {
					    		// Our update was later than theirs, so we need to fix places where we changed
					        	// the database. We're the new authority, so we merge theirs into ours.
					        	// 'Late' = our edit was later, so our info needs to be first, and their info needs
					        	// to be second

					        	syncedItems = Sync(servers, databases, false);
					        }

		    				if (syncedItems != null)
		    				{
				    			if (DEBUG) Log.d(APP_LOG_TAG, "Entry sync complete, updating server.");
				    			MemiaryAPIHelper.setEntries(mSelf, memDay.mDate, syncedItems.get(0), syncedItems.get(1), syncedItems.get(2), syncedItems.get(3), syncedItems.get(4), false);
			    				// Stamped with the epoch so the merged row falls before the next
			    				// cutoff and counts as unchanged locally on the next sync.
			    				mDbHelper.updateMemories(memDay.mDate, new Date(0), syncedItems.get(0), syncedItems.get(1), syncedItems.get(2), syncedItems.get(3), syncedItems.get(4));
			        		}
		    				else
		    				{
				    			// Just update local database(s)
				    			if (DEBUG) Log.d(APP_LOG_TAG, "Entry sync complete, no update needed.");
				    			mDbHelper.updateMemories(memDay.mDate, memDay.mLastUpdate, memDay.mOne, memDay.mTwo, memDay.mThree, memDay.mFour, memDay.mFive);
		    				}
		    			}
		    		}
	
		    	}
		    	
		    	// Now handle entries that were updated by us, but that the server didn't report
		    	if (mLastSyncTime.getTime() != 0)
		    	{
		    		// Rows changed on this device since the previous sync, by device clock; the
		    		// loop reads from the cursor's starting row and advances with moveToNext.
		    		Cursor curOurUpdates = mDbHelper.fetchMemoriesUpdatedSince(mOurLastSyncTime);
		    		if (DEBUG) Log.d(APP_LOG_TAG, "Found " + curOurUpdates.getCount() + " updates from us...");
		    		while(!curOurUpdates.isAfterLast())
		    		{
		    			// Date.equals needs the exact same millisecond, which holds because both
		    			// values are midnight keys of the same day.
		    			if (! syncedDates.contains(new Date(curOurUpdates.getLong(curOurUpdates.getColumnIndex("date")))))
		    			{
			    			if (DEBUG) Log.d(APP_LOG_TAG, "Uploaded changes to server: " + curOurUpdates.getColumnIndex("date"));
			    			MemiaryAPIHelper.setEntries(mSelf,
			    										new Date(curOurUpdates.getLong(curOurUpdates.getColumnIndex("date"))),
														curOurUpdates.getString(curOurUpdates.getColumnIndex("one")),
														curOurUpdates.getString(curOurUpdates.getColumnIndex("two")),
														curOurUpdates.getString(curOurUpdates.getColumnIndex("three")),
														curOurUpdates.getString(curOurUpdates.getColumnIndex("four")),
														curOurUpdates.getString(curOurUpdates.getColumnIndex("five")),
														false);
		    			}
		    			else
		    			{
			        		if (DEBUG) Log.d(APP_LOG_TAG, "Entry already updating during this sync.  Ignoring.");		    				
		    			}
	
		    			curOurUpdates.moveToNext();
		    		}
		    			
		    		curOurUpdates.close();
		    	}
		    	
		    	// With a server offset, the new cutoff is now minus timeDiff. Without one, the
		    	// previous gap between the two stored times is reused; for example, 10:00:03
		    	// device and 10:00:00 stored give a 3 s gap, so the cutoff becomes now minus 3 s.
		    	if (timeDiff != 0)
		        	mLastSyncTime = new Date(System.currentTimeMillis() - timeDiff);
		       	else
		       		mLastSyncTime = new Date(System.currentTimeMillis() - (mOurLastSyncTime.getTime() - mLastSyncTime.getTime()));
		        
		        mOurLastSyncTime = new Date();

		        if (DEBUG) Log.d(APP_LOG_TAG, "New last sync time: " + mLastSyncTime);
		        mDbHelper.updateLastSyncTime(mLastSyncTime);

		        if (DEBUG) Log.d(APP_LOG_TAG, "New our last sync time: " + mOurLastSyncTime);
		        mDbHelper.updateOurLastSyncTime(mOurLastSyncTime);
		        
		        // Toast and view updates must run on the UI thread, so they are posted instead of
		        // run on this worker thread.
		        mHandler.post(new Runnable()
		        {
		        	@Override
		        	public void run()
		        	{
				        Toast finisht = Toast.makeText(ViewDay.this, "Synced.", Toast.LENGTH_SHORT);
				        finisht.show();	
				        mSelf.showDay();
		        	}
		        });  
    		}
        }).start();
	}

    /**
     * Posts its work to mHandler so it can be called from any thread. It sets the header from how
     * mCurrentDay relates to today, formats the date, then loads the day's row, or empty strings
     * when there is none. The start texts and the fields are set from the same values, so a save
     * right after shows no edits. Any exception is printed and swallowed so a failed reload does
     * not crash the UI thread.
     */
    protected void showDay()
    {
    	mHandler.post(new Runnable() {
	    	@Override
	        public void run() {
	    		try {
			        // Set the mood-dependent header
			        Calendar calDay = Calendar.getInstance();
			        calDay.setTime(mCurrentDay);
			        Calendar today = Calendar.getInstance();
			        TextView questionHeader = (TextView) findViewById(R.id.TextViewHeader);
			        // calDay is midnight while today carries the current time, so the same date
			        // must be matched field by field first; only other days reach the instant
			        // comparisons below.
			        if (calDay.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
			        	calDay.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
			        	calDay.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH))
			        {
			        	questionHeader.setText(getString(R.string.what_did_you_do));
			        }
			        else if (calDay.compareTo(today) > 0)
			        {
			        	questionHeader.setText(getString(R.string.what_will_you_do));
			        }
			        else if (calDay.compareTo(today) < 0)
			        {
			        	questionHeader.setText(getString(R.string.what_did_you_do_on_this_day));
			        }
		        
		            // Set the date header
		            TextView dateHeader = (TextView) findViewById(R.id.TextViewDate);
		            // Four or more pattern letters give the full names, for example "Tuesday,
		            // March 4, 2014".
		            dateHeader.setText((new SimpleDateFormat("EEEEEEEEE, MMMMMMMMM d, yyyy")).format(mCurrentDay));
	
		            // Get the data and update the view            
		            Cursor c = mDbHelper.fetchMemoriesFromDate(mCurrentDay);
		            if (DEBUG) Log.d(APP_LOG_TAG, "Fetching memories for " + mCurrentDay);
		            if (!c.isAfterLast())
		            {
		            	if (DEBUG) Log.d(APP_LOG_TAG, "Found memories, displaying...");
		            	mMemOneStartText = c.getString(c.getColumnIndex("one"));
				        mMemTwoStartText = c.getString(c.getColumnIndex("two"));
				        mMemThreeStartText = c.getString(c.getColumnIndex("three"));
				        mMemFourStartText = c.getString(c.getColumnIndex("four"));
				        mMemFiveStartText = c.getString(c.getColumnIndex("five"));
		            }
		            else
		            {
		            	if (DEBUG) Log.d(APP_LOG_TAG, "Found no memories for " + mCurrentDay);
		            	mMemOneStartText = "";
				        mMemTwoStartText = "";
				        mMemThreeStartText = "";
				        mMemFourStartText = "";
				        mMemFiveStartText = "";
		            }
		            c.close();
			        mMemOne.setText(mMemOneStartText);
			        mMemTwo.setText(mMemTwoStartText);
			        mMemThree.setText(mMemThreeStartText);
			        mMemFour.setText(mMemFourStartText);
			        mMemFive.setText(mMemFiveStartText);
	    		}
	    		catch (Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	        }
    	});
    }

    /**
     * Merges two five-entry lists into five. Non-empty entries found in both come first, then the
     * remaining lates, then the remaining earlies, keeping only non-empty ones up to five, and the
     * result is padded with "". Both input lists are changed in place, since every copy of a
     * common entry is removed from them. For example, earlies [a,b,c,"",""] and lates
     * [b,d,"","",""] give [b,d,a,c,""]. It returns the result, or null when the result, sorted,
     * matches the server's list, sorted, so reordering alone does not trigger an upload.
     */
    private List<String> Sync(List<String> earlies, List<String> lates, boolean serverIsLates)
    {
	    // Prepare for the sync if there's a conflict, because we modified both
        // Keep common entries since there's probably at least one. Otherwise, updated beats earlier
		List<String> serverCopy;
		// The server list is copied here, before the removals below change it.
		if (serverIsLates)
			serverCopy = new ArrayList<String>(lates);
		else
			serverCopy = new ArrayList<String>(earlies);
		
	    List<String> finalMems = new ArrayList<String>();

	    List<String> commons = new ArrayList<String>();
        for (String ours : earlies)
        {
        	if (ours == null || ours.length() == 0)
        		continue;
        	
        	for (String theirs : lates)
        	{
        		if (theirs == null || theirs.length() == 0)
        			continue;
        		
        		if (ours.equals(theirs))
        		{
        			if (!commons.contains(ours))
        				commons.add(ours);
        			
        			break;
        		}
        	}
        }
        
        // remove(Object) takes one occurrence per call, so each while loop repeats until every
        // copy of the common entry is gone.
        for (String common : commons)
        {
        	while (earlies.remove(common));
        	while (lates.remove(common));
        	
        	finalMems.add(common);
        }

        for (String theirs : lates)
        {
        	if (finalMems.size() < 5 && theirs != null && theirs.length() != 0)
        		finalMems.add(theirs);
        }
        
        for (String ours : earlies)
        {
        	if (finalMems.size() < 5 && ours != null && ours.length() != 0)
        		finalMems.add(ours);
        }

        while (finalMems.size() < 5)
        	finalMems.add("");

        // Only sync to server if the final memories differ from the server
        List<String> finalCopy = new ArrayList<String>(finalMems);
        // Sorting both copies makes the check independent of position, so an entry that only
        // changed slot does not cause an upload.
        Collections.sort(serverCopy);
        Collections.sort(finalCopy);
        
        if (!((finalCopy.get(0) == null && serverCopy.get(0) == null) || (finalCopy.get(0) != null && finalCopy.get(0).equals(serverCopy.get(0)))) ||
        	!((finalCopy.get(1) == null && serverCopy.get(1) == null) || (finalCopy.get(1) != null && finalCopy.get(1).equals(serverCopy.get(1)))) ||
        	!((finalCopy.get(2) == null && serverCopy.get(2) == null) || (finalCopy.get(2) != null && finalCopy.get(2).equals(serverCopy.get(2)))) ||
        	!((finalCopy.get(3) == null && serverCopy.get(3) == null) || (finalCopy.get(3) != null && finalCopy.get(3).equals(serverCopy.get(3)))) ||
        	!((finalCopy.get(4) == null && serverCopy.get(4) == null) || (finalCopy.get(4) != null && finalCopy.get(4).equals(serverCopy.get(4)))))
        {
            return finalMems;
        }
        
        return null;
    }

    @Override
	public void gotUser(boolean status, String message, String errorMessage)
    {
    	// Ignored by this activity.
    }
	
    /**
     * Failures show the server message in a long toast; on success a toast appears only when
     * finalUpdate is true.
     */
    @Override
	public void updatedEntry(boolean status, String message, String where, boolean finalUpdate)
	{
        if (DEBUG) Log.d(APP_LOG_TAG, "Entry updated: " + status + ", " + message);
        
        if (!status)
        {
        	mHandler.post(new Runnable()
	        {
	        	@Override
	        	public void run()
	        	{
			        Toast t = Toast.makeText(ViewDay.this, "Error updating memory: " + message, Toast.LENGTH_LONG);
			        t.show();	        		
	        	}
	        });
        }
        else
        {
        	if (finalUpdate)
	        {
	        	mHandler.post(new Runnable()
	        	{
	        		@Override
	        		public void run()
	        		{
	        			Toast t = Toast.makeText(ViewDay.this, "Done uploading.", Toast.LENGTH_SHORT);
	        			t.show();
	        		}
	        	});
	        }
        }
	}
    
    @Override
	public void errorGettingEntries(final Exception e)
    {
    	if (DEBUG) Log.d(APP_LOG_TAG, "Error getting entries: " + e.toString());
    	
    	mHandler.post(new Runnable()
    	{
        	@Override
        	public void run()
        	{
		    	// Switches to offline mode so later edits are stored only locally until the next
		    	// onResume; the same happens in errorUpdatingEntry.
		    	mOfflineMode = true;

	        	ShowErrorDialog(e, "Updates will be synced later.");
        	}
    	});
    }
    
    @Override
	public void errorGettingUser(Exception e)
    {
    	// Ignored by this activity.
    }
    
    @Override
	public void errorUpdatingEntry(final Exception e)
    {
    	if (DEBUG) Log.d(APP_LOG_TAG, "Error updating entry: " + e.toString());
    	
    	mHandler.post(new Runnable()
    	{
        	@Override
        	public void run()
        	{
		    	mOfflineMode = true;
		    	
	        	ShowErrorDialog(e, "Updates will be synced later.");
        	}
    	});
    }

    @Override
	public MemoriesDbAdapter getDbAdapter()
    {
    	return mDbHelper;
    }

    @Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
		if (DEBUG) Log.d(APP_LOG_TAG, "SharedPreferences changed...");
		
		// Changing to a different non-null username clears the fields and marks login as needed,
		// in memory and in the database, so the next onResume starts the login flow for the new
		// account.
		if (key.equals(KEY_USERNAME))
		{
			String newUsername = prefs.getString(KEY_USERNAME, null);
			if (newUsername != null && !newUsername.equals(mUsernameBeforeSettings))
			{
				if (DEBUG) Log.d(APP_LOG_TAG, "Username changed in settings, setting mNeedLogin = true");
				blankDay();
				mNeedLogin = true;
				mDbHelper.updateNeedLogin(true);
			}
		}
		
		// Any change to a reminder setting reschedules the alarm from the current values.
		if (key.equals("reminder") || key.equals("reminder_time") || key.equals("reminder_memory_count") ||
			key.equals("reminder_led") || key.equals("reminder_ringtone_choice") || key.equals("reminder_vibrate"))
		{
			if (DEBUG) Log.d(APP_LOG_TAG, "Reminder settings changed, resetting alarm...");
			
			setupNotification(this);
		}
    }
    
	/**
	 * Static so it can run with any Context. It builds the next occurrence of reminder_time
	 * (default "22:00"), moving it to tomorrow if that time has already passed today; for example,
	 * at 23:15 it schedules 22:00 tomorrow. When the reminder is on, it sets a daily RTC_WAKEUP
	 * broadcast to AlarmNotifier; when it is off, it cancels that alarm. The PendingIntent uses
	 * the same request code and intent each time, so AlarmManager replaces an earlier alarm
	 * instead of adding a second one.
	 */
	public static void setupNotification(Context ctx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	    
	    boolean reminder = prefs.getBoolean("reminder", false);
	    if (DEBUG) Log.d(APP_LOG_TAG, "reminder: " + reminder);
	    
	    String reminderTime = prefs.getString("reminder_time", "22:00");
	    if (DEBUG) Log.d(APP_LOG_TAG, "reminder time: " + reminderTime);
	    
	    Calendar c = Calendar.getInstance();
	    // The value must have the form hours:minutes; "07:30" gives hour 7 and minute 30.
	    c.set(Calendar.HOUR_OF_DAY, Integer.valueOf(reminderTime.split(":")[0]));
	    c.set(Calendar.MINUTE, Integer.valueOf(reminderTime.split(":")[1]));
	    c.set(Calendar.SECOND, 0);
	    c.set(Calendar.MILLISECOND, 0);
	    if (c.before(Calendar.getInstance()))
	    	c.add(Calendar.DATE, 1);
	    
	    if(DEBUG) Log.d(APP_LOG_TAG,"MemiaryService: cancelling any previous timer");
		
	    if(DEBUG) Log.d(APP_LOG_TAG,"MemiaryService: scheduling timer for " + c.toString());

		Intent intent =  new Intent(ctx, AlarmNotifier.class);
		PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		if (reminder)
		{
		    am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
		}
		else
		    am.cancel(sender);
	}
}
