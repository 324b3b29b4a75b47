/*
 * Draws a scrim with a clear square window for capturing a signature, a title above it, and a
 * spinning arc while animating. The window's side is half the canvas width, and it is stored in
 * frameRect on every draw. startAnimation darkens the scrim and adds an animator listener that
 * updates the arc angles and invalidates the overlay; stopAnimation removes the listeners and
 * restores the normal scrim. There is no front/back label, so when not animating only the window
 * and title appear.
 */
package com.evretix.easycamscanner.camera.overlay

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import androidx.core.content.ContextCompat
import app.util.DimensionUtils
import com.evretix.easycamscanner.R

/** Dims the preview around a square signature frame and shows its title. */
class SignatureOverlay(val overlay: GraphicOverlay, private var centered: Boolean) :
    GraphicOverlay.OverlayGraphic(overlay) {

    private val scrimPaint = Paint()
    private val clearPaint: Paint
    private val textPaint: Paint
    private val strokePaint: Paint

    /**
     * Updated by the animator listener and read when drawProgressArc runs.
     */
    private var startAngle = -90f
    private var sweepAngle = 0f
    private var animating = false

    /**
     * Cycles from -90 to 540 degrees every 1000 ms, repeating indefinitely once started.
     */
    private val animator: ValueAnimator = ValueAnimator.ofFloat(startAngle, 600f - 60f).apply {
        repeatCount = ValueAnimator.INFINITE
        duration = 1000
    }

    init {
        scrimPaint.color = ContextCompat.getColor(context, R.color.overlay_scrim_background)

        clearPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        clearPaint.style = Paint.Style.FILL
        // CLEAR removes the scrim drawn earlier in the same draw, so the window shows the preview.
        clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

        textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint.style = Paint.Style.FILL
        textPaint.color = Color.WHITE
        textPaint.textSize = DimensionUtils.spToPx(context, 16).toFloat()

        strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        strokePaint.color = Color.WHITE
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = 5f
    }

    /**
     * Holds the square window from the most recent draw.
     */
    val frameRect = RectF()

    fun stopAnimation() {
        // No redraw is requested here, so the restored scrim and the missing arc appear on the
        // overlay's next invalidation.
        animator.removeAllUpdateListeners()
        animating = false
        scrimPaint.color = ContextCompat.getColor(context, R.color.overlay_scrim_background)
    }

    fun startAnimation() {
        animating = true
        scrimPaint.color = ContextCompat.getColor(context, R.color.overlay_dark_scrim_background)
        // Each start adds another listener until stopAnimation clears them all.
        animator.addUpdateListener { valueAnimator ->
            val angle = valueAnimator.animatedValue as Float
            startAngle = angle
            // The sweep grows with the angle, from 0 at -90 to 630 at 540, where drawArc draws a
            // full circle.
            sweepAngle = angle + 90
            overlay.invalidate()
        }
        animator.start()
    }

    override fun draw(canvas: Canvas?) {
        canvas!!.drawRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), scrimPaint)

        // A 1080-wide canvas gives a 540 by 540 window.
        val cardWidth = canvas.width * 0.5f
        val cardHeight = cardWidth
        val centerX = canvas.width / 2f
        // When not centered, the center moves up to height/2.4, such as 800 instead of 960 on a
        // 1920-high canvas.
        val centerY = if (!centered) canvas.height / 2.4f else canvas.height / 2f
        frameRect.left = centerX - cardWidth / 2
        frameRect.top = centerY - cardHeight / 2
        frameRect.right = centerX + cardWidth / 2
        frameRect.bottom = centerY + cardHeight / 2
        canvas.drawRect(frameRect, clearPaint)
        drawCenteredText(canvas, frameRect, textPaint, context.getString(R.string.singature))
        if (animating) drawProgressArc(canvas, frameRect, strokePaint)
    }

    /**
     * The title is centered across the canvas, with its baseline at 80% of the window's top edge.
     */
    private fun drawCenteredText(canvas: Canvas, frame: RectF, paint: Paint, text: String) {
        val bounds = Rect()
        val width = canvas.width.toFloat()

        paint.getTextBounds(text, 0, text.length, bounds)
        val x = (width / 2f) - (bounds.width() / 2f) - bounds.left

        canvas.drawText(text, x, frame.top * 0.8f, paint)
    }

    /**
     * The arc box is 60 pixels square, centered on the canvas horizontally and on the frame
     * vertically, with a radius-40 scrim circle drawn behind it.
     */
    private fun drawProgressArc(canvas: Canvas, frame: RectF, paint: Paint) {
        val rect = RectF(frame)
        val width = canvas.width.toFloat()
        rect.top = frame.top + frame.height() / 2 - 30f
        rect.bottom = frame.bottom - frame.height() / 2 + 30f

        rect.left = width / 2f - 30f
        rect.right = width / 2f + 30f

        canvas.drawCircle(width / 2f, rect.centerY(), 40f, scrimPaint)
        canvas.drawArc(rect, startAngle, sweepAngle, false, paint)
    }
}
