/*
 * Helpers shared by the Robolectric tests, covering waiting, launching activities, capturing
 * screens, database threads and resetting static state. Robolectric's main looper runs only when
 * idled, while the app's background work runs on real threads. idleUntil therefore alternates
 * idling with short sleeps until a condition holds, and nextStarted and the tests build on it.
 * launch and background stand in for the system's activity start and the app's worker threads. The
 * two forget functions clear statics that would otherwise carry over from one test to the next.
 */
package com.evretix.easycamscanner

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** Runs the main looper, letting background work (coroutines on IO, executors) finish, until [done] holds. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    // Uses wall-clock time, since the threads being waited on run in real time.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        // Sleeping between idles gives worker threads time to post their results to the main
        // looper.
        Thread.sleep(20)
    }
    // One last idle and check after the deadline, so work that landed during the final sleep still
    // counts.
    shadowOf(Looper.getMainLooper()).idle()
    return done()
}

/** The next activity that [from] started, waiting for it; null if none within the timeout. */
fun nextStarted(from: Activity, timeoutMs: Long = 10_000): Intent? {
    var intent: Intent? = null
    // nextStartedActivity returns the next started intent and removes it, so a later call sees the
    // one after it.
    idleUntil(timeoutMs) { intent = shadowOf(from).nextStartedActivity; intent != null }
    return intent
}

/** Creates, starts, resumes and shows the activity that [intent] names, as the system would. */
fun launch(intent: Intent): ActivityController<out Activity> {
    // Class.forName gives a Class<*>, which the intent must name as an Activity subclass for the
    // cast to hold.
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<Activity>
    // Passing the intent makes the activity see it as getIntent(), extras included.
    return Robolectric.buildActivity(cls, intent).setup()
}

/** Draws the activity's window into a PNG file. */
fun saveScreen(activity: Activity, file: File) {
    val view = activity.window.decorView
    // A window that has not been laid out has zero size, so 1080x1920 is used instead.
    val width = if (view.width > 0) view.width else 1080
    val height = if (view.height > 0) view.height else 1920
    // Only an unmeasured window is measured and laid out at the chosen size; one that already has
    // a size is drawn as it is.
    if (view.width == 0) {
        view.measure(
            android.view.View.MeasureSpec.makeMeasureSpec(width, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(height, android.view.View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, width, height)
    }
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    // PNG is lossless, so the quality value of 100 has no effect on the output.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** Runs [block] on a worker thread and waits for it, as the app runs its database work. */
fun <T> background(block: () -> T): T = java.util.concurrent.Executors.newSingleThreadExecutor().submit(block).get()

/** FileProvider caches its roots statically, while each test gets new app folders: forget them between tests. */
fun forgetFileProviderRoots() {
    // sCache is private to FileProvider, so it is read by reflection; it is static, which is why
    // get takes null.
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
}

/** The app's database is a singleton that outlives a test: close and forget it. */
fun forgetDatabase() {
    com.evretix.easycamscanner.db.ScannerDatabase.getInstance()?.close()
    com.evretix.easycamscanner.db.ScannerDatabase.setInstance(null)
}
