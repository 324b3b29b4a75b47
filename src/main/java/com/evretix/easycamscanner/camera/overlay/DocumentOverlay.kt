/*
 * Draws a scrim over the camera preview with a clear card-shaped window, the document title above
 * it, and either a front/back label or a spinning arc. Each draw recomputes the window into
 * frameRect: its width is 85% of the canvas and its height is that width times heightRatio.
 * startAnimation darkens the scrim and registers a listener that feeds animator angles into the
 * arc and invalidates the overlay. stopAnimation removes those listeners, restores the scrim and,
 * except for PAN and business cards, switches the label from front to back.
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
import app.util.DocumentType
import com.evretix.easycamscanner.R

/** Dims the preview around a card-shaped frame and shows the document title and the side to scan. */
class DocumentOverlay(
    val overlay: GraphicOverlay,
    private var frontSide: Boolean,
    private var documentType: DocumentType,
    private var centered: Boolean = true,
    private val heightRatio: Float = 0.7f
) : GraphicOverlay.OverlayGraphic(overlay) {

    private val scrimPaint = Paint()
    private val clearPaint: Paint
    private val textPaint: Paint
    private val strokePaint: Paint

    /**
     * Written by the animator listener and read by drawProgressArc on the next draw.
     */
    private var startAngle = -90f
    private var sweepAngle = 0f
    private var animating = false

    /**
     * Runs from -90 to 540 degrees in 1000 ms and repeats without end once startAnimation starts
     * it.
     */
    private val animator: ValueAnimator = ValueAnimator.ofFloat(startAngle, 600f - 60f).apply {
        repeatCount = ValueAnimator.INFINITE
        duration = 1000
    }

    init {
        scrimPaint.color = ContextCompat.getColor(context, R.color.overlay_scrim_background)

        clearPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        clearPaint.style = Paint.Style.FILL
        // CLEAR wipes the scrim pixels already drawn under the window, so the preview shows
        // through the frame.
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
     * Recomputed on every draw, so it holds a meaningful rectangle only after the first draw.
     */
    val frameRect = RectF()

    fun stopAnimation() {
        animator.removeAllUpdateListeners()
        animating = false
        scrimPaint.color = ContextCompat.getColor(context, R.color.overlay_scrim_background)
        // PAN and business cards stay on the front label. Every other type flips to back only
        // once, because frontSide is never set back to true.
        if (frontSide
            && documentType != DocumentType.PAN
            && documentType != DocumentType.BUSINESS_CARD
        ) {
            frontSide = false
            overlay.invalidate()
        }
    }

    fun startAnimation() {
        animating = true
        scrimPaint.color = ContextCompat.getColor(context, R.color.overlay_dark_scrim_background)
        // Each call adds another listener; stopAnimation removes all of them at once.
        animator.addUpdateListener { valueAnimator ->
            val angle = valueAnimator.animatedValue as Float
            startAngle = angle
            // The sweep follows the start angle. At -90 the sweep is 0, at 0 it is 90, and near
            // 540 it is 630, which drawArc draws as a full circle.
            sweepAngle = angle + 90
            overlay.invalidate()
        }
        animator.start()
    }

    /**
     * All four edges of the copied frame are replaced, so the box depends only on canvas and text
     * size. On a 1080x1920 canvas, a 40x20 text gives a box 500..580 by 940..980 and a baseline at
     * 970.
     */
    private fun drawLabel(canvas: Canvas, frame: RectF, paint: Paint, text: String) {
        val bounds = Rect()
        val rect = RectF(frame)
        val width = canvas.width.toFloat()
        val height = canvas.height.toFloat()

        paint.getTextBounds(text, 0, text.length, bounds)
        val x = (width / 2f) - (bounds.width() / 2f) - bounds.left

        rect.left = width / 2f - bounds.width() / 1f
        rect.right = width / 2f + bounds.width() / 1f
        rect.top = height / 2f - bounds.height() / 1f
        rect.bottom = height / 2f + bounds.height() / 1f

        canvas.drawRoundRect(rect, 50f, 50f, scrimPaint)
        val y = ((rect.bottom - rect.top) / 2 + rect.top) +
                bounds.height() / 2f

        canvas.drawText(text, x, y, paint)
    }

    override fun draw(canvas: Canvas?) {
        // The non-null assertion throws if the caller passes no canvas.
        canvas!!.drawRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), scrimPaint)

        // For example, a 1080-wide canvas gives a 918-wide window, and with the default ratio of
        // 0.7 it is 642.6 high.
        val cardWidth = canvas.width * 0.85f
        val cardHeight = cardWidth * heightRatio
        val centerX = canvas.width / 2f
        // When not centered, the window moves up. On a 1920-high canvas its center is 800 instead
        // of 960.
        val centerY = if (!centered) canvas.height / 2.4f else canvas.height / 2f
        frameRect.left = centerX - cardWidth / 2
        frameRect.top = centerY - cardHeight / 2
        frameRect.right = centerX + cardWidth / 2
        frameRect.bottom = centerY + cardHeight / 2
        canvas.drawRect(frameRect, clearPaint)

        // The when has no else branch, so adding a DocumentType value will not compile until a
        // title is mapped here.
        val title = when (documentType) {
            DocumentType.AADHAAR -> context.getString(R.string.aadhaar_card)
            DocumentType.PAN -> context.getString(R.string.pan_card)
            DocumentType.DRIVING_LICENSE -> context.getString(R.string.driving_license)
            DocumentType.VOTER_ID -> context.getString(R.string.voter_id)
            DocumentType.BUSINESS_CARD -> context.getString(R.string.business_card)
        }
        drawCenteredText(canvas, frameRect, textPaint, title)

        if (animating) {
            drawProgressArc(canvas, frameRect, strokePaint)
        } else {
            val label = if (frontSide) context.getString(R.string.front)
            else context.getString(R.string.back)
            drawLabel(canvas, frameRect, textPaint, label)
        }
    }

    /**
     * The text is centered horizontally on the canvas. Its baseline sits at 80% of the frame's top
     * edge, just above the window; a top of 638 gives a baseline of about 510.
     */
    private fun drawCenteredText(canvas: Canvas, frame: RectF, paint: Paint, text: String) {
        val bounds = Rect()
        val width = canvas.width.toFloat()

        paint.getTextBounds(text, 0, text.length, bounds)
        val x = (width / 2f) - (bounds.width() / 2f) - bounds.left

        canvas.drawText(text, x, frame.top * 0.8f, paint)
    }

    /**
     * The arc's 60-pixel box is centered horizontally on the canvas and vertically on the frame. A
     * scrim-colored circle of radius 40 is drawn behind it.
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
