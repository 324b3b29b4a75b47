// Stands in for the retired kotlin-android-extensions plugin: the views of
// activity_introductory_screen that IntroductoryScreenActivity reads, each looked up by the R.id
// of the same name, as the plugin's synthetic properties did.
package kotlinx.android.synthetic.main.activity_introductory_screen

import android.app.Activity
import androidx.viewpager2.widget.ViewPager2
import com.evretix.easycamscanner.R
import com.google.android.material.button.MaterialButton
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

/**
 * No view cache, unlike the plugin: every access searches again.
 */
val Activity.viewPager: ViewPager2 get() = findViewById(R.id.viewPager)

val Activity.skipButton: MaterialButton get() = findViewById(R.id.skipButton)

val Activity.gotItButton: MaterialButton get() = findViewById(R.id.gotItButton)

val Activity.dotsIndicator: DotsIndicator get() = findViewById(R.id.dotsIndicator)
