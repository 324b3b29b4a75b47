/*
 * Walks the app's chain of screens: each activity is launched, idled, captured, and then followed
 * to the intent it started next.
 */
package com.evretix.easycamscanner

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.evretix.easycamscanner.shadows.ShadowPdfRenderer
import com.evretix.easycamscanner.spalsh.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * Not a test: the README's start command. Launches the app from SplashActivity, follows each screen it
 * starts until one settles, and writes a PNG of each under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
class StartApp {
    @Test
    fun start() {
        val dir = File("target/screens").apply { deleteRecursively(); mkdirs() }
        var intent: Intent? = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
        var n = 0
        // Stops after ten screens, so two screens that keep starting each other cannot loop
        // forever.
        while (intent != null && n < 10) {
            val activity = launch(intent).get()
            // The condition is never true, so this idles for the full 500 before the capture.
            idleUntil(500) { false }
            // The pre-incremented counter gives names such as 01-SplashActivity.png, so the
            // captures sort in launch order.
            saveScreen(activity, File(dir, "%02d-%s.png".format(++n, activity.javaClass.simpleName)))
            println("screen $n: ${activity.javaClass.name}")
            intent = nextStarted(activity, 5_000)
        }
    }
}
