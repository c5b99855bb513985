/*
 * Stand-in for the outside crash-report library's DefaultExceptionHandler: it saves the stack
 * trace of an uncaught exception, or of one handed to SendException, as a report in the folder
 * that ExceptionHandler.register chose, then hands an uncaught one on to the handler it replaced,
 * or prints it as the runtime does when there was none.
 */
package altaren.memiary;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler mPrevious;

	DefaultExceptionHandler(Thread.UncaughtExceptionHandler previous) {
		mPrevious = previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		SendException(e);
		if (mPrevious != null) {
			mPrevious.uncaughtException(thread, e);
		} else {
			// What the runtime does when no handler is set.
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			e.printStackTrace();
		}
	}

	public static void SendException(Throwable e) {
		if (ExceptionHandler.sReportFolder == null)
			return;
		try {
			File report = File.createTempFile("trace", ExceptionHandler.REPORT_SUFFIX, ExceptionHandler.sReportFolder);
			try (PrintWriter out = new PrintWriter(new FileWriter(report))) {
				e.printStackTrace(out);
			}
		} catch (IOException io) {
			Log.w("Memiary", "Could not save a crash report", io);
		}
	}
}
