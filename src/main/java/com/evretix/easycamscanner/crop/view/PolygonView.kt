/*
 * Draws and edits a four-cornered crop outline over an image. Points set from outside are copied,
 * drawn as a closed shape with a round handle at each corner, and moved by touch. A press near a
 * corner picks it as activeCorner, moves follow the finger clamped to the image, and release
 * clears it; each step redraws and tells the magnify listener where the finger is in image pixels.
 * The padding offset converts between view and image coordinates in both drawing and touch
 * handling.
 */
package com.evretix.easycamscanner.crop.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.evretix.easycamscanner.R

/**
 * Crop outline laid over the image. The view is the displayed image plus R.dimen.scanPadding on
 * each side; points are in the displayed image's pixels, keyed 0 top-left, 1 top-right,
 * 2 bottom-left, 3 bottom-right. Dragging a corner handle moves that corner within the image.
 */
class PolygonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface OnMagnifyListener {
        fun onMagnify(x: Float, y: Float)
        fun onMagnifyEnd()
    }

    private val padding = resources.getDimension(R.dimen.scanPadding)
    private val density = resources.displayMetrics.density
    /**
     * Sizes scale with density: at density 3 the handle radius is 30 px, and a touch up to 96 px
     * from a corner still grabs it.
     */
    private val handleRadius = 10 * density
    // A touch this close to a corner picks up its handle
    private val touchRadius = 32 * density
    /**
     * One Path is reused and reset on every draw, so onDraw allocates no path.
     */
    private val outlinePath = Path()
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorAccent)
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }
    private val handleFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorAccent40)
        style = Paint.Style.FILL
    }
    private val handleStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorAccent)
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }
    private var magnifyListener: OnMagnifyListener? = null
    // Key of the corner being dragged, -1 when none
    private var activeCorner = -1
    private var cornerPoints: HashMap<Int, PointF>? = null

    /**
     * Setting copies the points, so dragging never changes the caller's map (such as the detected
     * corners kept for reset/detect); reading gives the current points.
     */
    var points: Map<Int, PointF>?
        get() = cornerPoints
        set(value) {
            cornerPoints = value?.let { map ->
                HashMap<Int, PointF>().apply { map.forEach { (key, point) -> put(key, PointF(point.x, point.y)) } }
            }
            invalidate()
        }

    fun setOnMagnifyListener(listener: OnMagnifyListener?) {
        magnifyListener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn until all four keys 0 to 3 are present; a map missing any of them shows
        // no outline and no handles.
        val map = cornerPoints ?: return
        val tl = map[0] ?: return
        val tr = map[1] ?: return
        val bl = map[2] ?: return
        val br = map[3] ?: return
        outlinePath.reset()
        // Corners are joined top-left, top-right, bottom-right, bottom-left, so the outline goes
        // round the shape instead of crossing, as the key order 0, 1, 2, 3 would.
        outlinePath.moveTo(tl.x + padding, tl.y + padding)
        outlinePath.lineTo(tr.x + padding, tr.y + padding)
        outlinePath.lineTo(br.x + padding, br.y + padding)
        outlinePath.lineTo(bl.x + padding, bl.y + padding)
        outlinePath.close()
        canvas.drawPath(outlinePath, linePaint)
        for (point in listOf(tl, tr, bl, br)) {
            // Fill then stroke at the same radius gives a translucent disc with a solid ring.
            canvas.drawCircle(point.x + padding, point.y + padding, handleRadius, handleFillPaint)
            canvas.drawCircle(point.x + padding, point.y + padding, handleRadius, handleStrokePaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no points the view takes no touches, so they fall through to views below.
        val map = cornerPoints ?: return false
        // Touch position in image pixels, kept inside the image
        val x = (event.x - padding).coerceIn(0f, (width - 2 * padding).coerceAtLeast(0f))
        // Example: a 1000 px wide view with 24 px padding lets x run 0 to 952, so a touch at 5 px
        // becomes 0. coerceAtLeast keeps the range from being empty when the view is narrower than
        // both paddings.
        val y = (event.y - padding).coerceIn(0f, (height - 2 * padding).coerceAtLeast(0f))
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The pick uses the unclamped touch, so a corner can be grabbed from the padding
                // just outside the image.
                activeCorner = nearestCorner(map, event.x - padding, event.y - padding)
                // Declining the down event means no later events of this gesture come to this
                // view.
                if (activeCorner == -1) return false
                // Keep the pager from taking the drag as a swipe
                parent?.requestDisallowInterceptTouchEvent(true)
                // The !! holds because nearestCorner returns only a key of this map or -1, and -1
                // has just returned.
                magnifyListener?.onMagnify(map[activeCorner]!!.x, map[activeCorner]!!.y)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // A move with no picked corner looks up key -1, finds nothing and is declined.
                val point = map[activeCorner] ?: return false
                // The point is changed in place in cornerPoints, so the points getter shows the
                // dragged shape at once.
                point.set(x, y)
                invalidate()
                magnifyListener?.onMagnify(x, y)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (activeCorner == -1) return false
                activeCorner = -1
                // UP and CANCEL both hand interception back to the parent, so a cancelled gesture
                // doesn't leave swiping blocked.
                parent?.requestDisallowInterceptTouchEvent(false)
                invalidate()
                magnifyListener?.onMagnifyEnd()
                return true
            }
        }
        // Other actions, such as a second finger, are consumed only while a corner is held.
        return activeCorner != -1
    }

    private fun nearestCorner(map: Map<Int, PointF>, x: Float, y: Float): Int {
        var nearest = -1
        // Starting the best distance at touchRadius means only corners within it qualify; the <=
        // test lets a later corner at an equal distance win. Example at density 2: a corner 50 px
        // from the touch is picked, one 70 px away is not.
        var nearestDistance = touchRadius
        map.forEach { (key, point) ->
            val distance = Math.hypot((point.x - x).toDouble(), (point.y - y).toDouble()).toFloat()
            if (distance <= nearestDistance) {
                nearest = key
                nearestDistance = distance
            }
        }
        return nearest
    }
}
