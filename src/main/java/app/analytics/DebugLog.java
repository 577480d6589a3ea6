/*
 * Writes each message to Android's debug log and, with tag and text joined by a space, to the
 * Crashlytics log; the other three methods all end up in logDebug.
 */
package app.analytics;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DebugLog {
	public static void logDebug(String tag, String text) {
		Log.d(tag, text);
		FirebaseCrashlytics.getInstance().log(tag + " " + text);
	}

	public static void logTrace(String tag, String text){
		logDebug(tag, text);
	}

	public static void log(String tag, String text) {
		logDebug(tag, text);
	}

	public static void trace(String tag, String text) {
		logTrace(tag, text);
	}
}
