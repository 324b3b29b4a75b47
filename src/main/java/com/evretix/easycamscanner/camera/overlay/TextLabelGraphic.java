/*
 * Draws one fixed string in white at 18sp, centred on the full canvas that GraphicOverlay hands to
 * draw, over a rounded scrim in the overlay_scrim_background colour. The paints are built once in
 * the constructor, and the overlay's removeTextGraphics drops every instance of this type at once.
 */
package com.evretix.easycamscanner.camera.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import app.util.DimensionUtils;

import com.evretix.easycamscanner.R;

/**
 * Graphic that draws a text label centred on the overlay, on top of a rounded scrim background.
 */
public final class TextLabelGraphic extends GraphicOverlay.OverlayGraphic {

    private final String text;
    private final Paint scrimPaint;
    private final Paint textPaint;

    public TextLabelGraphic(String text, GraphicOverlay graphicOverlay) {
        super(graphicOverlay);
        this.text = text;
        this.scrimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scrimPaint.setColor(ContextCompat.getColor(this.context, R.color.overlay_scrim_background));
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTextSize(DimensionUtils.spToPx(this.context, 18));

    }

    @Override
    protected void draw(Canvas canvas) {
        drawLabel(canvas, this.textPaint, this.text);
    }

    private final void drawLabel(Canvas canvas, Paint paint, String text) {
        Rect textBounds = new Rect();
        RectF labelRect = new RectF();
        float areaWidth =canvas.getWidth();
        float areaHeight =canvas.getHeight();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        float centerX = areaWidth / 2f;
        // Subtracting textBounds.left cancels the glyphs' side bearing, so the ink rather than the
        // origin is centred. The scrim reaches width/1.5 to each side: a 300px-wide text on a
        // 1000px canvas gets a box from 300 to 700.
        float x = centerX - textBounds.width() / 2f - textBounds.left;
        labelRect.left = centerX - textBounds.width() / 1.5f;
        labelRect.right = centerX + textBounds.width() / 1.5f;
        float centerY = areaHeight / 2f;
        labelRect.top = centerY - textBounds.height() / 1.0f;
        labelRect.bottom = centerY + textBounds.height() / 1.0f;

        canvas.drawRoundRect(labelRect, 50.0f, 50.0f, this.scrimPaint);
        // The box is two text heights tall around the canvas centre, and the baseline sits half a
        // text height below that centre: a 40px-high text on an 800px canvas gets a box from 360
        // to 440 and y = 420.
        float y = (labelRect.bottom - labelRect.top) / 2f + labelRect.top + textBounds.height() / 2f;

        canvas.drawText(text, x, y, paint);
    }
}
