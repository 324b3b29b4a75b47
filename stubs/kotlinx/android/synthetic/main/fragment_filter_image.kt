// Stands in for the retired kotlin-android-extensions plugin: the synthetic view properties of
// layout fragment_filter_image, each a findViewById of the R.id of the same name.
package kotlinx.android.synthetic.main.fragment_filter_image

import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.evretix.easycamscanner.R

/**
 * With no view this throws; the plugin gave null.
 */
val Fragment.cardProgressBar: CardView get() = requireView().findViewById(R.id.cardProgressBar)
val Fragment.imageView: ImageView get() = requireView().findViewById(R.id.imageView)
