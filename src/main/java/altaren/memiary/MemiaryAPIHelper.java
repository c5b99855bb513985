/*
 * Runs the app's three calls to the remote diary API, each on a new thread: it checks the stored
 * account, downloads entries changed since a given time, and uploads one day's five texts. Each
 * call builds form pairs and passes them to postToMemiary, which adds the key and the stored
 * credentials and posts them. The XML reply is then parsed with android.sax listeners, which write
 * into fields of the anonymous Runnable. Results, or any exception, go back through the caller's
 * receiver interface on that background thread. The two shared date formats serialize their use so
 * these threads can share them.
 */
package altaren.memiary;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MemiaryAPIHelper {

	/**
	 * Sent as the "key" form field on every request by postToMemiary.
	 */
	private static final String API_KEY = "YOUR_API_KEY";
	
	/**
	 * SimpleDateFormat is not thread-safe, and these shared instances are used from every sync
	 * thread at once, so each format and parse holds the instance's lock.
	 */
	public static final SimpleDateFormat MEMIARY_LASTUPDATE_FORMAT = new LockedDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Used for an entry's day, both when posting and when parsing; servertime and lastupdated
	 * values use the format above.
	 */
	public static final SimpleDateFormat MEMIARY_DATE_FORMAT = new LockedDateFormat("yyyy-MM-dd");
	
	/**
	 * Only these two methods are overridden because the one-argument format(Date) and
	 * parse(String) inherited from DateFormat call them, so those calls are locked as well.
	 */
	private static class LockedDateFormat extends SimpleDateFormat {
		LockedDateFormat(String pattern) {
			super(pattern);
		}
		
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}
		
		@Override
		public synchronized Date parse(String text, ParsePosition pos) {
			return super.parse(text, pos);
		}
	}
	
	/**
	 * Returns at once; a new thread posts to the getuser path and passes status, action and error
	 * to gotUser. Any failure, from the network to the parsing, goes to errorGettingUser instead.
	 */
	public static void getUser(IMemiaryLoginResultsReceiver ctx) {
		
		final Context context = ctx.getContext();
		final IMemiaryLoginResultsReceiver callback = ctx;
		
	    new Thread(new Runnable() {
	        
	        // Written by the parse listeners below; each keeps its default when its element is
	        // missing from the reply, so a missing status reads as false.
	        boolean mStatus = false;
	        String mAction = null;
	        String mError = null;
	        
	        public void run() {
	            try {

	            	// No fields of its own are sent; postToMemiary appends the three credential
	            	// pairs, which matches the capacity of three.
	            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

	            	Reader entriesXML = postToMemiary(context, "/api/getuser/", nameValuePairs);
	            	if (ViewDay.DEBUG) Log.d("Memiary", "got XML from getuser");
	            	
	            	if (ViewDay.DEBUG) Log.d("Memiary", "Got XML reader...");
	            	
		            RootElement root = new RootElement("memiary");

		            // listen for changes to the text element
		            root.getChild("status").setEndTextElementListener(new EndTextElementListener() {
		              @Override
		              public void end(String body) {
		                // Only the exact text "true" counts as success; "TRUE" or " true" leave it
		                // false.
		                mStatus = "true".equals(body);
		              }
		            });
		            
		            root.getChild("action").setEndTextElementListener(new EndTextElementListener() {
		                @Override
		                public void end(String body) {
		                  mAction = body;
		                }
		              });
		            
		            root.getChild("error").setEndTextElementListener(new EndTextElementListener() {
		                @Override
		                public void end(String body) {
		                  mError = body;
		                }
		              });
		            
		            // The reader is closed even when parsing throws; that exception then reaches
		            // the catch below.
		            try {
		            	Xml.parse(entriesXML, root.getContentHandler());
		            } finally {
		            	entriesXML.close();
		            }

		            // Runs on this background thread, not on the thread that called getUser.
		            callback.gotUser(mStatus, mAction, mError);
		            
	            } catch (Exception e) {
	                callback.errorGettingUser(e);
	            }
	        }
	    }).start();
		
	}
	
	/**
	 * Downloads the entries changed since lastUpdate. When lastUpdate is the epoch (getTime() ==
	 * 0), this is the first sync: each entry is written straight to the local database through the
	 * receiver's adapter, and the list passed to gotEntries stays empty. Otherwise the entries are
	 * collected and handed to gotEntries.
	 */
	public static void getEntries(IMemiaryAPIResultsReceiver ctx, final Date lastUpdate) {
		
		final Context context = ctx.getContext();
		final IMemiaryAPIResultsReceiver callback = ctx;
		// Formatted on the calling thread in the device's default time zone.
		final String lastUpdateDate = MEMIARY_LASTUPDATE_FORMAT.format(lastUpdate);
		
	    new Thread(new Runnable() {
	        
	        // Milliseconds to add to a server time to get device time, found as the device clock
	        // minus the server clock. It stays 0 if servertime is missing or does not parse.
	        long mServerTimeDiff = 0L;
	        boolean mStatus = false;
	        String mAction = null;
	        String mError = null;
	        
	        public void run() {
	        	final List<MemiaryDay> entries = new ArrayList<MemiaryDay>();
	            try {

	            	// Capacity 4: lastupdate plus the three pairs postToMemiary appends.
	            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
	            	nameValuePairs.add(new BasicNameValuePair("lastupdate", lastUpdateDate));

	            	final Reader entriesXML = postToMemiary(context, "/api/getentries/", nameValuePairs);		            
		            
		            final boolean firstSync = lastUpdate.getTime() == 0;
		            if (ViewDay.DEBUG) Log.d("Memiary", "It's " + (firstSync ? "" : "NOT ") + "the first sync");
		            
		            final MemoriesDbAdapter dbAdapter = callback.getDbAdapter();
		            // One holder is reused for every entry: the child listeners fill it, and the
		            // entry's end listener consumes it.
		            final MemiaryDay memDay = new MemiaryDay();
		            
		            RootElement root = new RootElement("memiary");

		            // This element must come before the entries in the reply, because each
		            // lastupdated is shifted by mServerTimeDiff as it is parsed; entries that come
		            // earlier are shifted by 0.
		            root.getChild("servertime").setEndTextElementListener(new EndTextElementListener() {
		                @Override
		                public void end(String body) {
		                	
		                	try {
								Date serverTime = MEMIARY_LASTUPDATE_FORMAT.parse(body);
								Date hereTime = new Date();
								// For example, a server time of 12:00:00 and a device time of
								// 12:00:05 give 5000, so a server lastupdated of 11:00:00 is
								// stored as 11:00:05 device time.
								mServerTimeDiff = hereTime.getTime() - serverTime.getTime();
							} catch (ParseException e) {
								e.printStackTrace();
							}
		                  
		                }
		              });
		            
		            root.getChild("status").setEndTextElementListener(new EndTextElementListener() {
		              @Override
		              public void end(String body) {
		                mStatus = "true".equals(body);
		              }
		            });
		            
		            root.getChild("action").setEndTextElementListener(new EndTextElementListener() {
		                @Override
		                public void end(String body) {
		                  mAction = body;
		                }
		              });
		            
		            root.getChild("error").setEndTextElementListener(new EndTextElementListener() {
		                @Override
		                public void end(String body) {
		                  mError = body;
		                }
		              });
		            
		            // The end listener runs after all children of one entry have ended, so memDay
		            // holds that entry's fields when it fires.
		            Element entry = root.getChild("entry");
		            entry.setEndElementListener(new EndElementListener() {
		              
		            	public void end() {
		            		// An entry whose date did not parse is left out.
		            		if (memDay.mDate == null) return;
		            		// The list gets a copy because memDay is reused; adding memDay itself
		            		// would leave every element pointing at one object that holds the last
		            		// entry's values.
		            		if (firstSync) {
		            			//store in sqlite
		            			Cursor curDay = dbAdapter.fetchMemoriesFromDate(memDay.mDate);
		            			// An empty cursor means there is no local row for that day, so the
		            			// entry is inserted; otherwise the server's version overwrites the
		            			// local one.
		            			if (curDay.isAfterLast()) {
		            				//no entries exist for that date
		            				if (ViewDay.DEBUG) Log.d("Memiary", "Sync entry was new to us. Server change date: " + memDay.mDate);
		            				dbAdapter.storeMemories(memDay.mDate, memDay.mLastUpdate, memDay.mOne, memDay.mTwo, memDay.mThree, memDay.mFour, memDay.mFive);
		            			} else {
		            				//entry exists, rewrite it
		            				if (ViewDay.DEBUG) Log.d("Memiary", "Sync entry existed on our side. Overwriting local version with diary-sync.example version");
		            				dbAdapter.updateMemories(memDay.mDate, memDay.mLastUpdate, memDay.mOne, memDay.mTwo, memDay.mThree, memDay.mFour, memDay.mFive);
		            			}
		            			curDay.close();
		            		} else {
		            			//store in Arraylist for return
		            			entries.add(memDay.copy());
		            		}
		            	}
		              
		            });
		            
		            entry.getChild("date").setEndTextElementListener(new EndTextElementListener() {
		                @Override
		                public void end(String body) {
		                	try {
								// On a parse error mDate is cleared, so no other day's date is kept.
								memDay.mDate = MEMIARY_DATE_FORMAT.parse(body);
							} catch (ParseException e) {
								e.printStackTrace();
								memDay.mDate = null;
							}
		                }
		              });
		            
		            entry.getChild("lastupdated").setEndTextElementListener(new EndTextElementListener() {
		                @Override
		                public void end(String body) {
		                	try {
		                		// Converted to device time by adding the offset; a parse failure
		                		// leaves mLastUpdate as it was.
		                		memDay.mLastUpdate = new Date(MEMIARY_LASTUPDATE_FORMAT.parse(body).getTime() + mServerTimeDiff);
							} catch (ParseException e) {
								e.printStackTrace();
							}
		                }
		              });
		            
		            entry.getChild("one").setEndTextElementListener(new EndTextElementListener() {
		                @Override
		                public void end(String body) {
		                  memDay.mOne = body;
		                }
		              });	            
		            
		            entry.getChild("two").setEndTextElementListener(new EndTextElementListener() {
		                @Override
		                public void end(String body) {
		                  memDay.mTwo = body;
		                }
		              });
		            
		            entry.getChild("three").setEndTextElementListener(new EndTextElementListener() {
		                @Override
		                public void end(String body) {
		                  memDay.mThree = body;
		                }
		              });
		            
		            entry.getChild("four").setEndTextElementListener(new EndTextElementListener() {
		                @Override
		                public void end(String body) {
		                  memDay.mFour = body;
		                }
		              });
		            
		            entry.getChild("five").setEndTextElementListener(new EndTextElementListener() {
		                @Override
		                public void end(String body) {
		                  memDay.mFive = body;
		                }
		              });
		            
		            try {
		            	// Closed in the finally block for the same reason as in getUser, even if a
		            	// listener or the database throws during the parse.
		            	Xml.parse(entriesXML, root.getContentHandler());
		            } finally {
		            	entriesXML.close();
		            }

		            // On a first sync the list is empty here, because the entries went to the
		            // database instead.
		            callback.gotEntries(mStatus, mAction, mError, mServerTimeDiff, entries);
		            
	            } catch (Exception e) {
	                callback.errorGettingEntries(e);
	            } finally {
	            	// Cleared whether the download succeeded or threw; getUser and setEntries
	            	// never touch this flag.
	            	ViewDay.mCurrentlySyncing = false;
	            }
	        }
	    }).start();
		
	}
	
	/**
	 * Uploads one day's five texts, escaped for XML, and passes the reply to updatedEntry together
	 * with showWhenFinished, which is handed on unchanged. Failures go to errorUpdatingEntry,
	 * including a null text, which makes escapeXMLChars throw.
	 */
	public static void setEntries(IMemiaryAPIResultsReceiver ctx, final Date date, final String one, final String two, final String three, final String four, final String five, final boolean showWhenFinished) {
		
		final Context context = ctx.getContext();
		final IMemiaryAPIResultsReceiver callback = ctx;
		
	    new Thread(new Runnable() {
	        
	        boolean mStatus = false;
	        String mAction = null;
	        String mError = null;
	        
	        public void run() {
	            try {

	            	// Capacity 8: the date, the five texts and the three pairs postToMemiary
	            	// appends.
	            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
	            	
	            	// Only the day is sent, as yyyy-MM-dd; any time of day in date is dropped.
	            	nameValuePairs.add(new BasicNameValuePair("date", MEMIARY_DATE_FORMAT.format(date)));
	            	
	            	nameValuePairs.add(new BasicNameValuePair("one", escapeXMLChars(one)));
	            	nameValuePairs.add(new BasicNameValuePair("two", escapeXMLChars(two)));
	            	nameValuePairs.add(new BasicNameValuePair("three", escapeXMLChars(three)));
	            	nameValuePairs.add(new BasicNameValuePair("four", escapeXMLChars(four)));
	            	nameValuePairs.add(new BasicNameValuePair("five", escapeXMLChars(five)));

	            	Reader entriesXML = postToMemiary(context, "/api/setentries/", nameValuePairs);
		            
		            RootElement root = new RootElement("memiary");
		            
		            root.getChild("status").setEndTextElementListener(new EndTextElementListener() {
		              @Override
		              public void end(String body) {
		                mStatus = "true".equals(body);
		              }
		            });
		            
		            root.getChild("action").setEndTextElementListener(new EndTextElementListener() {
		                @Override
		                public void end(String body) {
		                  mAction = body;
		                }
		              });
		            
		            root.getChild("error").setEndTextElementListener(new EndTextElementListener() {
		                @Override
		                public void end(String body) {
		                  mError = body;
		                }
		              });
		            
		            try {
		            	Xml.parse(entriesXML, root.getContentHandler());
		            } finally {
		            	entriesXML.close();
		            }

		            callback.updatedEntry(mStatus, mAction, mError, showWhenFinished);
		            
	            } catch (Exception e) {
	                callback.errorUpdatingEntry(e);
	            }
	        }

	    }).start();
		
	}
	
	/**
	 * For example, Tom & "Jo" <3 becomes Tom &amp; &quot;Jo&quot; &lt;3.
	 */
	public static String escapeXMLChars(String text) {
		// The "&" must be replaced first, or the ampersands added by later replacements would be
		// escaped again, as in "<" becoming "&amp;lt;". A null argument throws a
		// NullPointerException.
		return text.replace("&", "&amp;")
				   .replace("<", "&lt;")
				   .replace(">", "&gt;")
				   .replace("\"", "&quot;")
				   .replace("'", "&apos;");
	}
	
	/**
	 * Posts data as a URL-encoded form to the base URL plus path and returns the reply body
	 * wrapped for reading. It appends the key, username and password to the caller's list, so the
	 * call changes that list. The base URL comes from the system property memiary.server when it
	 * is set. The HTTP status is not examined: callers learn the outcome from the reply's status
	 * element and must close the returned stream.
	 */
	static BadXmlInputStream postToMemiary(Context ctx, String path, List<NameValuePair> data) throws URISyntaxException, ParseException, IOException {
		
		HttpClient httpclient = new DefaultHttpClient();

		HttpPost httppost = new HttpPost(new URI(System.getProperty("memiary.server", "https://www.diary-sync.example") + path));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Both are null if they have not been saved in preferences; they are still added as pairs.
		String username = prefs.getString("username", null);
		String password = prefs.getString("password", null);
		
		data.add(new BasicNameValuePair("key", API_KEY));
		data.add(new BasicNameValuePair("username", username));
		data.add(new BasicNameValuePair("password", password));
        
		httppost.setEntity(new UrlEncodedFormEntity(data));

		if (ViewDay.DEBUG) Log.d("Memiary", "Posting... " +  path);
		HttpResponse response = httpclient.execute(httppost);
		if (ViewDay.DEBUG) Log.d("Memiary", "Post complete.");
         
        return new BadXmlInputStream(response.getEntity().getContent());
	}
	
}
