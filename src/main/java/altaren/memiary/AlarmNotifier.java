/*
 * Receives the daily reminder alarm that ViewDay.setupNotification sets, and has MemiaryService
 * show the reminder.
 */
package altaren.memiary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmNotifier extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(MemiaryService.ACTION_SHOW_NOTIFICATION,
				null, context, MemiaryService.class));
	}
}
