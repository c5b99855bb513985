/*
 * Wraps the app's SQLite database. It holds one row of five memory texts per day, keyed by the
 * day's date in milliseconds, plus single-row tables for three sync timestamps and a login flag.
 * open() must run before any other method and creates or upgrades the schema through
 * DatabaseHelper; close() releases it. Most fetch methods return cursors already moved to their
 * first row, so callers test isAfterLast and are responsible for closing them. The String
 * overloads parse their dates with MemiaryAPIHelper's formats and then hand off to the Date
 * versions.
 */
package altaren.memiary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;

/**
 * Memories database access helper class. Stores the memories of each day
 * along with the sync times and the login flag.
 */
public class MemoriesDbAdapter {

    /**
     * KEY_DATE and KEY_LASTUPDATE hold Date.getTime() values in milliseconds.
     */
    public static final String KEY_DATE = "date";
    public static final String KEY_LASTUPDATE = "lastUpdate";
    public static final String KEY_ONE = "one";
    public static final String KEY_TWO = "two";
    public static final String KEY_THREE = "three";
    public static final String KEY_FOUR = "four";
    public static final String KEY_FIVE = "five";
    
    public static final String KEY_SYNCTIME = "synctime";
    public static final String KEY_OURSYNCTIME = "oursynctime";
    public static final String KEY_LASTREFRESHTIME = "lastrefreshtime";
    public static final String KEY_NEEDLOGIN = "needlogin";

    private static final String TAG = "MemoriesDbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Table names
     */
    private static final String MEMORIES_TABLE = "memories";
    
    private static final String SYNCTIME_TABLE = "synctime";
    private static final String NEEDLOGIN_TABLE = "needlogin";

    private static final String DATABASE_NAME = "data";
    /**
     * Raising this makes the next open run onUpgrade.
     */
    private static final int DATABASE_VERSION = 2;

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	// The date is the integer primary key, so it doubles as the SQLite rowid, and a second
        	// row for the same date cannot be inserted.
        	db.execSQL("create table " + MEMORIES_TABLE + " (" +
        			KEY_DATE + " integer primary key, " +
        			KEY_LASTUPDATE + " integer, " +
        			KEY_ONE + " text, " +
        			KEY_TWO + " text, " +
        			KEY_THREE + " text, " +
        			KEY_FOUR + " text, " +
        			KEY_FIVE + " text" +
        			"); ");
        	
        	// this table only ever holds one row
        	db.execSQL("create table " + SYNCTIME_TABLE + " (" + KEY_SYNCTIME + " integer, "
        														+ KEY_OURSYNCTIME + " integer, "
        														+ KEY_LASTREFRESHTIME + " integer" +
        														");");
        	
        	// Seeds the single row that the updates below depend on, since they have no where
        	// clause; all sync times start at zero.
        	db.execSQL("insert into " + SYNCTIME_TABLE + " (" + KEY_SYNCTIME + ", " +
    														KEY_OURSYNCTIME + ", " +
            												KEY_LASTREFRESHTIME + ") VALUES (0, 0, 0)");
        	
        	db.execSQL("create table " + NEEDLOGIN_TABLE + " (" + KEY_NEEDLOGIN + " integer" +
        														");");
        	
        	// A new database starts with the login flag set, so fetchNeedLogin returns true until
        	// updateNeedLogin(false) runs.
        	db.execSQL("insert into " + NEEDLOGIN_TABLE + " (" + KEY_NEEDLOGIN + " ) VALUES (1)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Only the memories table is dropped before onCreate runs again.
            db.execSQL("DROP TABLE IF EXISTS " + MEMORIES_TABLE);
            onCreate(db);
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public MemoriesDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the memories database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    public MemoriesDbAdapter open() throws SQLException {
        // getWritableDatabase creates the file and runs onCreate on first use, or runs onUpgrade
        // when the stored version differs.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    /**
     * Store the memories of a day. Returns the new rowId, or -1 to indicate
     * failure.
     * 
     * @return rowId or -1 if failed
     */
    public long storeMemories(Date date, Date lastUpdate, String one, String two, String three, String four, String five) {
        // Insert only. A date that is already present breaks the primary key, and
        // SQLiteDatabase.insert then returns -1 instead of throwing, so use updateMemories for an
        // existing day. On success the returned rowId equals date.getTime().
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DATE, date.getTime());
        initialValues.put(KEY_LASTUPDATE, lastUpdate.getTime());
        initialValues.put(KEY_ONE, one);
        initialValues.put(KEY_TWO, two);
        initialValues.put(KEY_THREE, three);
        initialValues.put(KEY_FOUR, four);
        initialValues.put(KEY_FIVE, five);
        return mDb.insert(MEMORIES_TABLE, null, initialValues);
    }
    
    public long storeMemories(String date, String lastUpdate, String one, String two, String three, String four, String five) throws ParseException {
    	// The day string uses MEMIARY_DATE_FORMAT and the update stamp uses
    	// MEMIARY_LASTUPDATE_FORMAT. A string that does not parse throws ParseException before
    	// anything is written.
    	return storeMemories(MemiaryAPIHelper.MEMIARY_DATE_FORMAT.parse(date), MemiaryAPIHelper.MEMIARY_LASTUPDATE_FORMAT.parse(lastUpdate), one, two, three, four, five);
    }

    /**
     * Return all memories
     * 
     * @return Cursor over memories
     */
    public Cursor fetchAllMemories() {

        // Unfiltered and unordered, and unlike the other fetches the cursor is not moved, so the
        // caller must position it.
        return mDb.query(MEMORIES_TABLE, new String[] {KEY_DATE, KEY_LASTUPDATE, KEY_ONE, KEY_TWO, KEY_THREE, KEY_FOUR, KEY_FIVE}, null, null, null, null, null);
    }
    
    public Cursor fetchRandomDate() {
        // Ordering by SQLite's random() with limit 1 returns one arbitrary day, or an empty cursor
        // when the table is empty. The distinct flag changes nothing here, because the primary key
        // is among the columns.
        Cursor mCursor =

            mDb.query(true, MEMORIES_TABLE, new String[] {KEY_DATE, KEY_ONE, KEY_TWO, KEY_THREE, KEY_FOUR, KEY_FIVE},
            		null, null,
                    null, null, "Random()", "1");
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Return a Cursor positioned at the memories of the given date
     * 
     * @param date date of the memories to retrieve
     * @return Cursor positioned to matching memories, if found
     */
    public Cursor fetchMemoriesFromDate(Date date) throws SQLException {

        // Matches the exact millisecond value, so the Date must be the same instant the row was
        // stored under, such as the local midnight that MemiaryService computes.
        Cursor mCursor =

            mDb.query(true, MEMORIES_TABLE, new String[] {KEY_DATE, KEY_LASTUPDATE, KEY_ONE, KEY_TWO, KEY_THREE, KEY_FOUR, KEY_FIVE},
            		KEY_DATE + " = " + date.getTime(), null,
                    null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    
    public Cursor fetchMemoriesFromDate(String date) throws SQLException, ParseException {
    	return fetchMemoriesFromDate(MemiaryAPIHelper.MEMIARY_DATE_FORMAT.parse(date));
    }

    public Cursor fetchMemoriesUpdatedSince(Date lastUpdate) throws SQLException {

        // Uses a strictly-greater test, so a row whose lastUpdate equals the given time is left
        // out. Passing the time of the last sync therefore returns only edits made after it.
        Cursor mCursor =

            mDb.query(true, MEMORIES_TABLE, new String[] {KEY_DATE, KEY_LASTUPDATE, KEY_ONE, KEY_TWO, KEY_THREE, KEY_FOUR, KEY_FIVE},
            		KEY_LASTUPDATE + " > " + lastUpdate.getTime(), null,
                    null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /**
     * Update the memories of the given date with the values passed in
     * 
     * @return true if the memories were successfully updated, false otherwise
     */
    public boolean updateMemories(Date date, Date lastUpdate, String one, String two, String three, String four, String five) {
        // The date is the key and is not rewritten; lastUpdate and all five texts are replaced,
        // including with nulls.
        ContentValues args = new ContentValues();
        args.put(KEY_LASTUPDATE, lastUpdate.getTime());
        args.put(KEY_ONE, one);
        args.put(KEY_TWO, two);
        args.put(KEY_THREE, three);
        args.put(KEY_FOUR, four);
        args.put(KEY_FIVE, five);

        // Returns false when no row has this date; no row is created in that case.
        return mDb.update(MEMORIES_TABLE, args, KEY_DATE + " = " + date.getTime(), null) > 0;
    }
    
    public boolean updateMemories(String date, String lastUpdate, String one, String two, String three, String four, String five) throws ParseException {
    	return updateMemories(MemiaryAPIHelper.MEMIARY_DATE_FORMAT.parse(date), MemiaryAPIHelper.MEMIARY_LASTUPDATE_FORMAT.parse(lastUpdate), one, two, three, four, five);
    }
    
    public Cursor fetchSyncTimes() throws SQLException {

        // Reads the one row seeded in onCreate, with columns sync time, our sync time and last
        // refresh time in that order.
        Cursor mCursor =

            mDb.query(true, SYNCTIME_TABLE, new String[] {KEY_SYNCTIME, KEY_OURSYNCTIME, KEY_LASTREFRESHTIME},
            		null, null,
                    null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    
    public boolean updateLastSyncTime(Date syncTime) {
    	ContentValues args = new ContentValues();
        args.put(KEY_SYNCTIME, syncTime.getTime());
        
        // With no where clause this updates every row, which is just the seeded one, and touches
        // only its own column; the other two setters work the same way.
        return mDb.update(SYNCTIME_TABLE, args, null, null) > 0;
    }
    
    public boolean updateOurLastSyncTime(Date syncTime) {
    	ContentValues args = new ContentValues();
        args.put(KEY_OURSYNCTIME, syncTime.getTime());
        
        return mDb.update(SYNCTIME_TABLE, args, null, null) > 0;
    }
    
    public boolean updateLastRefreshTime(Date lastRefreshTime) {
    	ContentValues args = new ContentValues();
        args.put(KEY_LASTREFRESHTIME, lastRefreshTime.getTime());
        
        return mDb.update(SYNCTIME_TABLE, args, null, null) > 0;
    }

    /**
     * Deletes every memory and sets all three timestamps back to epoch zero; the login flag is
     * left unchanged.
     */
    public void resetDatabase() {
    	mDb.delete(MEMORIES_TABLE, null, null);
    	updateLastSyncTime(new Date(0));
    	updateOurLastSyncTime(new Date(0));
    	updateLastRefreshTime(new Date(0));
    }
    
    public boolean fetchNeedLogin() throws SQLException {
        Cursor mCursor =

            mDb.query(true, NEEDLOGIN_TABLE, new String[] {KEY_NEEDLOGIN},
            		null, null,
                    null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        // Reads the single row; only the value 1 counts as needing login.
        int needLogin = mCursor.getInt(mCursor.getColumnIndex(KEY_NEEDLOGIN));
        mCursor.close();
        
        return (needLogin == 1);

    }
    
    public boolean updateNeedLogin(boolean needLogin) {
    	ContentValues args = new ContentValues();
        // Stored as 1 or 0 to match the integer test in fetchNeedLogin.
        args.put(KEY_NEEDLOGIN, (needLogin ? 1 : 0));
        
        return mDb.update(NEEDLOGIN_TABLE, args, null, null) > 0;
    }
}
