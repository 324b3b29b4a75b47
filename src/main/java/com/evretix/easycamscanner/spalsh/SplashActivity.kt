/*
 * Shows the splash screen in the saved language, runs start-up housekeeping, then opens either the
 * introduction or the document list. onCreate styles the navigation bar. A single coroutine then
 * tracks the install, resets rate prompts and may show what's new. Next it clears the temporary
 * folders on the IO dispatcher with a one-second pause, and only after that does it navigate.
 */
package com.evretix.easycamscanner.spalsh

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.WindowInsetsController
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evretix.easycamscanner.R
import com.evretix.easycamscanner.intro.IntroPreferences
import com.evretix.easycamscanner.intro.IntroductoryScreenActivity
import com.evretix.easycamscanner.language.LanguageManager
import com.evretix.easycamscanner.main.view.DocListActivity
import app.rate.RateUsManager
import app.util.FileStorage
import app.whatsnew.WhatsNew
import analytics.AnalyticsTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class SplashActivity : AppCompatActivity() {

    /**
     * The base context is replaced with one set to the saved language before super runs, so this
     * activity's resources resolve in that language.
     */
    override fun attachBaseContext(newBase: Context) {
        val savedLanguage = LanguageManager.getSelectedLanguage(newBase)
        val context = LanguageManager.changeLanguage(newBase, savedLanguage)
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // White navigation bar with light navigation bar appearance
        when {
            // Below API 28 neither branch runs, and the system's default navigation bar stays.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                // Android 11 (API 30)+
                window.navigationBarColor = ContextCompat.getColor(this, android.R.color.white)
                window.insetsController?.setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                )
                // Lets the content draw behind the system bars.
                window.setDecorFitsSystemWindows(false)
            }

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                // Android 9 (API 28) and Android 10
                window.navigationBarColor = ContextCompat.getColor(this, android.R.color.white)
                val flags = window.decorView.systemUiVisibility
                window.decorView.systemUiVisibility =
                    flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            }
        }

        lifecycleScope.launch {
            AnalyticsTracker.Companion!!.trackFirstInstall(applicationContext)
            RateUsManager.instance.resetOnAppUpdate(this@SplashActivity)
            WhatsNew.Companion!!.show(this@SplashActivity)

            withContext(Dispatchers.IO) {
                deleteCacheFiles()
                delay(1000) // Keeps splash showing longer
            }
            // This runs back on the main thread after withContext returns, so navigation starts
            // only once the temporary files are gone and the pause has passed.
            checkFirstLaunchAndProceed()
        }
    }



    private fun checkFirstLaunchAndProceed() {
        if (IntroPreferences.Companion!!.shouldShowIntro(applicationContext)) {
            startActivity(Intent(this, IntroductoryScreenActivity::class.java))
        } else {
            startActivity(Intent(this, DocListActivity::class.java))
        }
        // Finishing removes the splash from the back stack, so pressing Back on the next screen
        // does not return here.
        finish()
    }


    /**
     * Removes the temporary subfolder under the app's external pictures directory and under its
     * internal files directory. deleteRecursively returns false instead of throwing when something
     * cannot be removed.
     */
    private fun deleteCacheFiles() {
        val externalFileDir =
            getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        val tmpDir = File(externalFileDir, FileStorage.tempSuffix)
        tmpDir.deleteRecursively()

        val internalTmpDir = File(filesDir, FileStorage.tempSuffix)
        internalTmpDir.deleteRecursively()
    }

}
