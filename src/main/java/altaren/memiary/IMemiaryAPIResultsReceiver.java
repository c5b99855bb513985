/*
 * Receives what MemiaryAPIHelper.getEntries and setEntries report. The calls come on the helper's
 * worker threads.
 */
package altaren.memiary;

import java.util.List;

public interface IMemiaryAPIResultsReceiver extends IMemiaryLoginResultsReceiver {

	/**
	 * The open database that a first sync writes the server's days into.
	 */
	MemoriesDbAdapter getDbAdapter();

	void gotEntries(boolean status, String message, String errorMessage, long timeDiff, List<MemiaryDay> memories);

	void errorGettingEntries(Exception e);

	void updatedEntry(boolean status, String message, String where, boolean finalUpdate);

	void errorUpdatingEntry(Exception e);
}
