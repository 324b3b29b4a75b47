/*
 * Draws a loading spinner centred on the overlay canvas: a filled scrim circle of radius 60 with a
 * white stroked arc of radius 40 inside it. startAnimation darkens the scrim and runs a repeating
 * one-second animator. On each frame the animator moves the arc's start and sweep angles and
 * invalidates the overlay, which redraws through draw. stopAnimation detaches the frame listener
 * and restores the lighter scrim colour.
 */
package com.evretix.easycamscanner.camera.overlay

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.animation.Animation
import androidx.core.content.ContextCompat
import com.evretix.easycamscanner.R

class SpinnerGraphic(graphicOverlay: GraphicOverlay) : GraphicOverlay.OverlayGraphic(graphicOverlay) {


    val overlay: GraphicOverlay = graphicOverlay
    private var startAngle = -90f
    private var sweepAngle = 0f

    private var arcPaint: Paint
    private var scrimPaint: Paint

    /**
     * Built while startAngle is still -90, so each cycle runs from -90 to 540.
     */
    private val animator = ValueAnimator.ofFloat(startAngle, 540f)


    private fun setSweepAngle(value: Float) {
        this.sweepAngle = value
    }

    private fun setStartAngle(value: Float) {
        startAngle = value
    }

    fun startAnimation() {
        scrimPaint.color = ContextCompat.getColor(context, R.color.overlay_dark_scrim_background)
        animator.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            setStartAngle(value)
            // Sweep grows with the start angle: at -90 the sweep is 0, at 0 it is 90, and near 540
            // it exceeds 360, so a full ring is drawn.
            setSweepAngle(value + 90f)
            overlay.invalidate()
        }
        animator.start()
    }

    fun stopAnimation() {
        // With no listener left, the angles freeze and the overlay is no longer invalidated, so
        // the last frame stays drawn.
        animator.removeAllUpdateListeners()
        scrimPaint.color = ContextCompat.getColor(context, R.color.overlay_scrim_background)
    }

    override fun draw(canvas: Canvas?) {
        drawSpinner(canvas, arcPaint)
    }

    private fun drawSpinner(canvas: Canvas?, paint: Paint) {
        if (canvas == null) return
        // The 80 by 80 square around the centre bounds the arc.
        val rectF = RectF()

        val parentCenterY = canvas.height / 2f
        val parentCenterX = canvas.width.toFloat() / 2f
        val circleRadius = 40f
        val spinnerRadius = 60f
        rectF.top = parentCenterY - circleRadius
        rectF.bottom = parentCenterY + circleRadius

        rectF.left = parentCenterX - circleRadius
        rectF.right = parentCenterX + circleRadius

        canvas.drawCircle(parentCenterX,parentCenterY, spinnerRadius, scrimPaint)
        canvas.drawArc(rectF, startAngle, sweepAngle, false, paint)

    }

    /**
     * Runs after the property initialisers, so the animator already exists here.
     */
    init {
        scrimPaint = Paint().apply {
            this.color = ContextCompat.getColor(context, R.color.overlay_scrim_background)
        }
        arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 10f
        }
        animator.repeatCount = Animation.INFINITE
        animator.duration = 1000L
    }
}
