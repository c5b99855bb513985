/*
 * Stand-in for the outside crash-report library's ExceptionHandler, which the app calls but does
 * not ship. register keeps reports as files in the app's files folder and saves the stack trace of
 * an uncaught exception there; submitStackTraces logs each saved report and deletes it. The
 * crash-report service that the library sends reports to is not rebuilt.
 */
package altaren.memiary;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ExceptionHandler {

	static final String REPORT_SUFFIX = ".stacktrace";
	static File sReportFolder;

	public static void register(Context context) {
		sReportFolder = context.getFilesDir();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (!(current instanceof DefaultExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(current));
	}

	public static void submitStackTraces() {
		File[] reports = sReportFolder == null ? null : sReportFolder.listFiles();
		if (reports == null)
			return;
		for (File report : reports) {
			if (!report.getName().endsWith(REPORT_SUFFIX))
				continue;
			try {
				Log.e("Memiary", "Crash report " + report.getName() + ":\n"
						+ new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
			} catch (IOException e) {
				Log.w("Memiary", "Could not read crash report " + report, e);
			}
			report.delete();
		}
	}
}
