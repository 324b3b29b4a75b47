// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (Firebase is not served here), under the
// shrunk name its caller uses: c_2.a() is getInstance, a(String) is log, a(Throwable) is
// recordException. Both are written to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class c_2 {
    private static final c_2 INSTANCE = new c_2();

    private c_2() {
    }

    /** getInstance */
    public static c_2 a() {
        return INSTANCE;
    }

    /** log */
    public void a(String message) {
        Log.i("FirebaseCrashlytics", message);
    }

    /** recordException */
    public void a(Throwable throwable) {
        Log.e("FirebaseCrashlytics", "Non-fatal exception", throwable);
    }
}
