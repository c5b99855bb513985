/*
 * Receives what MemiaryAPIHelper.getUser reports. The calls come on the helper's worker thread.
 */
package altaren.memiary;

import android.content.Context;

public interface IMemiaryLoginResultsReceiver {

	/**
	 * The context whose default preferences hold the username and password to post.
	 */
	Context getContext();

	void gotUser(boolean status, String message, String errorMessage);

	void errorGettingUser(Exception e);
}
