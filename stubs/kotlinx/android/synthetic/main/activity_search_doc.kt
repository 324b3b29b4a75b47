// Stands in for the retired kotlin-android-extensions plugin: the synthetic view properties of
// layout activity_search_doc that SearchDocActivity reads, each a findViewById of the R.id of the same name.
package kotlinx.android.synthetic.main.activity_search_doc

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.evretix.easycamscanner.R

/**
 * Each access searches the view tree; the plugin cached found views.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.searchView: SearchView get() = findViewById(R.id.searchView)
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.statusTextView: TextView get() = findViewById(R.id.statusTextView)
