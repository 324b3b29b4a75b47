// Stands in for the retired kotlin-android-extensions plugin: the synthetic view properties of
// layout activity_preview_document that PreviewDocumentActivity reads, each a findViewById of the
// R.id of the same name.
package kotlinx.android.synthetic.main.activity_preview_document

import android.app.Activity
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.evretix.easycamscanner.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

/**
 * Read afresh on each access, where the plugin kept a per-Activity view cache.
 */
val Activity.toolbar: MaterialToolbar get() = findViewById(R.id.toolbar)
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.fab: ExtendedFloatingActionButton get() = findViewById(R.id.fab)
val Activity.nudgeLinearLayout: LinearLayout get() = findViewById(R.id.nudgeLinearLayout)
val Activity.nudgeLinearLayout2: LinearLayout get() = findViewById(R.id.nudgeLinearLayout2)
