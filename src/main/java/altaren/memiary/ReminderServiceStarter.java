/*
 * Handles a received broadcast, logged as a startup intent, by passing the context to
 * ViewDay.setupNotification to set the reminder.
 */
package altaren.memiary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReminderServiceStarter  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Memiary", "Received startup intent, setting reminder alarm...");
		
		ViewDay.setupNotification(context);
    }
}
