/*
 * Shows a looping attention animation on a view until it is dismissed once, then remembers the
 * dismissal per key. showNudge reads a boolean for the given key from a private preferences file,
 * which defaults to true. If it is true, showNudge makes the view visible and starts an endlessly
 * repeating overshoot animation. hideNudge writes false for that key and hides the view, so every
 * later showNudge with the same key does nothing. Both hold the view only weakly and skip all work
 * if it has already been collected.
 */
package app.nudge

import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.animation.OvershootInterpolator
import app.util.ViewUtilsKt
import java.lang.ref.WeakReference

class NudgeHelper {

    companion object {

        /**
         * A key that was never written reads as true, so each nudge shows until suppressNudge
         * stores false for it.
         */
        private fun shouldShowNudge(context: Context, nudgeIn:String): Boolean {
            val shared = context.getSharedPreferences("nudge_shared_pref", Context.MODE_PRIVATE)
            return shared.getBoolean(nudgeIn, true)
        }

        private fun suppressNudge(context: Context, nudgeIn: String) {
            context.getSharedPreferences("nudge_shared_pref", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(nudgeIn, false)
                .apply()
        }

        /**
         * values needs at least three dp numbers, or indexing throws; only the first three are
         * used, converted to pixels as start, middle and end keyframes of the named float
         * property, e.g. "translationY" with 0, 8, 0 bounces the view 8 dp.
         */
        fun showNudge(
            nudgeIn: String,
            weakView: WeakReference<View>,
            animationProperty: String,
            vararg values: Float
        ) {
            val view = weakView.get()
            view?.let {
                // The application context keeps the preference access independent of the activity
                // hosting the view.
                val context = it.context.applicationContext
                if (shouldShowNudge(context, nudgeIn)) {
                    it.visibility = View.VISIBLE
                    ObjectAnimator.ofFloat(
                        it, animationProperty, ViewUtilsKt.dpToPx(it, values[0]), ViewUtilsKt.dpToPx(it, values[1]),
                        ViewUtilsKt.dpToPx(it, values[2])
                    ).apply {
                        interpolator = OvershootInterpolator()
                        duration = 1000L
                        // INFINITE makes the animation run until it is cancelled.
                        repeatCount = ObjectAnimator.INFINITE
                        start()
                    }
                }
            }
        }

        fun hideNudge(
            nudgeIn: String,
            weakView: WeakReference<View>
        ) {
            val view = weakView.get()
            view?.let {
                val context = it.context.applicationContext
                // The flag is stored before hiding, so the nudge stays suppressed even if the view
                // is shown again by other code.
                suppressNudge(context, nudgeIn)
                it.visibility = View.GONE
                val animation = it.animation
                animation?.cancel()
            }
        }
    }
}
