// Stand-in for Firebase Crashlytics: logs, keys and exceptions go to logcat.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i("FirebaseCrashlytics", message);
    }

    public void setCustomKey(String key, int value) {
        Log.i("FirebaseCrashlytics", "key " + key + "=" + value);
    }

    public void recordException(Throwable throwable) {
        // The exception is only logged; Crashlytics would store it as a non-fatal report for
        // upload.
        Log.w("FirebaseCrashlytics", "exception", throwable);
    }
}
