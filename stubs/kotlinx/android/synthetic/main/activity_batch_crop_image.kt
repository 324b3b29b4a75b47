// Stands in for the retired kotlin-android-extensions plugin: the synthetic view properties of
// layout activity_batch_crop_image, each a findViewById of the R.id of the same name.
package kotlinx.android.synthetic.main.activity_batch_crop_image

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.evretix.easycamscanner.R
import com.google.android.material.button.MaterialButton

/**
 * Looked up on every read, where the plugin cached each view; an absent id throws here, not null.
 */
val Activity.backButton: MaterialButton get() = findViewById(R.id.backButton)
val Activity.countTextView: TextView get() = findViewById(R.id.countTextView)
val Activity.cropResetButton: LinearLayout get() = findViewById(R.id.cropResetButton)
val Activity.cropResetTextView: TextView get() = findViewById(R.id.cropResetTextView)
val Activity.nextButton: MaterialButton get() = findViewById(R.id.nextButton)
val Activity.nudgeLinearLayout: LinearLayout get() = findViewById(R.id.nudgeLinearLayout)
val Activity.ocrButton: LinearLayout get() = findViewById(R.id.ocrButton)
val Activity.rotateButton: LinearLayout get() = findViewById(R.id.rotateButton)
val Activity.viewPager: ViewPager2 get() = findViewById(R.id.viewPager)
