// Stands in for the retired kotlin-android-extensions plugin: the synthetic view properties of
// layout activity_show_image that ShowImageActivity reads, each a findViewById of the R.id of the
// same name.
package kotlinx.android.synthetic.main.activity_show_image

import android.app.Activity
import android.widget.ImageView
import com.evretix.easycamscanner.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

/**
 * An id absent from the layout throws here; the plugin's property gave null.
 */
val Activity.toolbar: MaterialToolbar get() = findViewById(R.id.toolbar)
val Activity.imageView: ImageView get() = findViewById(R.id.imageView)
val Activity.ocrButton: MaterialButton get() = findViewById(R.id.ocrButton)
val Activity.addSignButton: MaterialButton get() = findViewById(R.id.addSignButton)
val Activity.editButton: MaterialButton get() = findViewById(R.id.editButton)
