/*
 * Sends app analytics to Firebase Analytics and diagnostics to Crashlytics through one static
 * Companion instance, so callers write AnalyticsTracker.Companion.method(...). Every analytics
 * event carries the same parameter bundle, built fresh per call: a fixed app version, the current
 * time as an ISO timestamp and a debug flag set to false. The first-install and first-scan events
 * are one-shot. Each reads a boolean flag from a private SharedPreferences file, where a missing
 * key counts as true, logs the event, then writes false so later calls skip it. The other log
 * methods pass the caller's string straight through as the event name.
 */
package analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.util.DateFormatter;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AnalyticsTracker {

    /**
     * Holds all the behaviour but keeps no fields, so every call reads its state from the
     * preferences file or the Firebase singletons.
     */
    public static final class Companion {


        /**
         * apply() updates the in-memory preferences at once and writes to disk in the background,
         * so an isFirstScan call made right after already sees false.
         */
        private final void markFirstScanDone(SharedPreferences sharedPref) {
            sharedPref.edit()
                    .putBoolean("is_first_scan", false)
                    .apply();
        }

        private final void markFirstInstallDone(SharedPreferences sharedPref) {
            sharedPref.edit()
                    .putBoolean("is_first_install", false)
                    .apply();
        }

        /**
         * A missing key yields true, so the first check after install, or after app data is
         * cleared, reports a first scan.
         */
        private final boolean isFirstScan(SharedPreferences sharedPref) {
            return sharedPref.getBoolean("is_first_scan", true);
        }

        private final boolean isFirstInstall(SharedPreferences sharedPref) {
            return sharedPref.getBoolean("is_first_install", true);
        }


        /**
         * A new Bundle is built for each event, so the timestamp is the moment of that event; the
         * version string and debug flag are literal constants here.
         */
        private final Bundle buildEventParams() {

            Bundle bundle = new Bundle();

            bundle.putString("app_version",
                    "1.1.0");

            bundle.putString("timestamp",
                    DateFormatter.formatIsoTimestamp(System.currentTimeMillis()));

            bundle.putBoolean("debug_version",
                    false);

            return bundle;
        }

        // First Install (auto)


        private final SharedPreferences getPreferences(final Context context) {
            // Both one-shot flags live in this one private file, so clearing it makes both
            // first-time events fire again.
            return context.getSharedPreferences(
                    "my_analytics_pref",
                    Context.MODE_PRIVATE
            );
        }

        /**
         * For example, the first call logs custom_first_install and stores false; a second call
         * reads false and does nothing.
         */
        public final void trackFirstInstall(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            SharedPreferences sharedPref = this.getPreferences(context);
            Intrinsics.checkNotNullExpressionValue(sharedPref, "sharedPref");

            if (this.isFirstInstall(sharedPref)) {

                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
                Intrinsics.checkNotNullExpressionValue(analytics, "FirebaseAnalytics.getInstance(context)");

                analytics.logEvent(
                        "custom_first_install",
                        this.buildEventParams()
                );

                // The flag is cleared only after logEvent returns, so if getting the Firebase
                // instance or logging throws, the flag stays true and the next call tries again.
                this.markFirstInstallDone(sharedPref);

            }
        }

        // Sign Events

        public final void logSignEvent(Context context, String eventType) {
            // The sign, share, ID-card and OCR methods share one shape: the event name is whatever
            // string the caller passes, checked only for null, so it must already be a valid
            // Firebase event name.
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(eventType, "signType");


            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            Intrinsics.checkNotNullExpressionValue(analytics, "FirebaseAnalytics.getInstance(context)");

            analytics.logEvent(
                    eventType,
                    this.buildEventParams()
            );
        }

        // Share Events

        public final void logShareEvent(Context context, String eventType) {
            // Same as logSignEvent; only the label in the null-check message differs.
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(eventType, "shareType");

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                Intrinsics.checkNotNullExpressionValue(firebaseAnalytics, "FirebaseAnalytics.getInstance(context)");
                firebaseAnalytics.logEvent(eventType, this.buildEventParams());

        }

        // ID Card Events

        public final void logIdCardEvent(Context context, String eventType) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(eventType, "idCardType");

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                Intrinsics.checkNotNullExpressionValue(firebaseAnalytics, "FirebaseAnalytics.getInstance(context)");
                firebaseAnalytics.logEvent(eventType, this.buildEventParams());

        }

        // OCR Events

        public final void logOcrEvent(Context context, String eventType) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(eventType, "ocrType");

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                Intrinsics.checkNotNullExpressionValue(firebaseAnalytics, "FirebaseAnalytics.getInstance(context)");
                firebaseAnalytics.logEvent(eventType, this.buildEventParams());

        }

        // First Scan (auto)

        public final void trackFirstScan(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");

            SharedPreferences sharedPref = getPreferences(context);
            Intrinsics.checkNotNullExpressionValue(sharedPref, "sharedPref");

            // Mirrors trackFirstInstall with its own flag, so the first-scan event fires
            // independently of the first-install one.
            if (this.isFirstScan(sharedPref)) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                Intrinsics.checkNotNullExpressionValue(firebaseAnalytics, "FirebaseAnalytics.getInstance(context)");
                firebaseAnalytics.logEvent("custom_first_doc_scan", this.buildEventParams());
                this.markFirstScanDone(sharedPref);
            }
        }

        // Crashlytics log message

        public final void logMessage(Context context, String msg) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(msg, "msg");

            // The context is only null-checked. Crashlytics uses its own default instance, and the
            // message is kept in the log that goes with the next crash or recorded exception.
            FirebaseCrashlytics.getInstance()
                    .log(msg);
        }

        // Crashlytics recorded exception

        public final void logException(Context context, Throwable throwable) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(throwable, "throwable");

            // Records a non-fatal report without rethrowing, so the caller keeps running.
            FirebaseCrashlytics.getInstance()
                    .recordException(throwable);
        }

        private Companion() {
        }

        /**
         * Takes a marker argument that it ignores; the static field below calls it with null to
         * create the single instance.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * The only instance; it is created when the class is initialised and shared by all callers.
     */
    public static final Companion Companion = new Companion(null);
}
