// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (Firebase is not served here): log and
// recordException are written to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i("FirebaseCrashlytics", message);
    }

    public void recordException(Throwable throwable) {
        // Only logged; Crashlytics would send it as a non-fatal report.
        Log.e("FirebaseCrashlytics", "Non-fatal exception", throwable);
    }
}
