// Stands in for the retired kotlin-android-extensions plugin: the synthetic view properties of
// layout activity_doc_list that DocListActivity reads, each a findViewById of the R.id of the same name.
package kotlinx.android.synthetic.main.activity_doc_list

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.evretix.easycamscanner.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

/**
 * Every access runs findViewById again, where the plugin cached views per Activity; the non-null
 * types make an absent id throw, not give null.
 */
val Activity.toolbar: MaterialToolbar get() = findViewById(R.id.toolbar)
val Activity.searchImageView: ImageView get() = findViewById(R.id.searchImageView)
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.noDocImageView: ImageView get() = findViewById(R.id.noDocImageView)
val Activity.noDocTextView: TextView get() = findViewById(R.id.noDocTextView)
val Activity.nudgeLinearLayout: LinearLayout get() = findViewById(R.id.nudgeLinearLayout)
val Activity.nudgeLinearLayout2: LinearLayout get() = findViewById(R.id.nudgeLinearLayout2)
val Activity.importPdfButton: MaterialButton get() = findViewById(R.id.importPdfButton)
val Activity.floatingActionButton: ExtendedFloatingActionButton get() = findViewById(R.id.floatingActionButton)
val Activity.appUpdateBgFrameLayout: FrameLayout get() = findViewById(R.id.appUpdateBgFrameLayout)
val Activity.appUpdateConstraintLayout: ConstraintLayout get() = findViewById(R.id.appUpdateConstraintLayout)
val Activity.updateButton: MaterialButton get() = findViewById(R.id.updateButton)
