/*
 * Shows a circular loupe of a bitmap around a focus point given in the bitmap's pixel coordinates.
 * setBitmap wraps the bitmap in a clamped BitmapShader, while showAt stores the focus and turns
 * drawing on and hide turns it off, each requesting a redraw. onDraw places the circle along the
 * view's top edge, on the right when the focus is in the bitmap's top-left quarter and on the left
 * otherwise. It shifts the shader so the focus sits at the circle's centre, erases the parts
 * beyond the bitmap's edges, and adds a crosshair and a white ring.
 */
package com.evretix.easycamscanner.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evretix.easycamscanner.R;

/**
 * MagnifierImageView is used to magnify the region around a given point
 * by generating a local-space shader from a source bitmap, and then
 * translating the magnified region based on the current focus position.
 */
public final class MagnifierImageView extends View {
        private Bitmap bitmap;
        private final Paint bitmapPaint;
        private final Paint crosshairPaint;
        private final Paint circleBorderPaint;
        private final Paint clearPaint;
        private BitmapShader shader;
        private final Matrix shaderMatrix;
        /**
         * Bitmap size in pixels, used to pick the focus quadrant and to place the bitmap's edges
         * inside the loupe; the constructor sets both to 1 until setBitmap runs.
         */
        private float bitmapWidth;
        private float bitmapHeight;
        private final RectF arcRectLeft;
        private final RectF arcRectTop;
        private final RectF arcRectRight;
        private final RectF arcRectBottom;
        private final Path magnifierPath;
        /**
         * Focus point in bitmap pixel coordinates, written by showAt and read only in onDraw.
         */
        private float focusX;
        private float focusY;
        private boolean magnifying;

        private float borderWidth = 2;

        private float markerStrokeWidth = 5;

        /**
         * Must run before the first magnifying draw, because onDraw reads the shader back from
         * bitmapPaint. CLAMP tiling repeats the edge pixels beyond the bitmap, and onDraw later
         * erases those areas.
         */
        public final void setBitmap(Bitmap bitmap, float imageWidth, float imageHeight)
        {
            this.bitmap = bitmap;
            this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            this.bitmapPaint.setShader(this.shader);
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }

        @Override
        protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            if (this.magnifying) {
                this.shaderMatrix.reset();
                // The loupe's radius is a sixth of the view width, and its centre sits one radius
                // below the view's top edge.
                float halfWidth = this.getWidth() / 2f;
                float radius = halfWidth / 3f;
                // The magnifier moves to the opposite side when the focus is in the top-left quarter
                float x = this.focusX < bitmapWidth / 2f && this.focusY < bitmapHeight / 2f ? this.getWidth() - radius - borderWidth : radius + borderWidth;
                // Translating by (x - focusX, radius - focusY) maps bitmap point (focusX, focusY)
                // onto the circle centre. With a 600px-wide view (radius 100), a border of 2 and
                // focus (50, 40), x is 498 and the shift is (448, 60). The matrix only translates,
                // so bitmap pixels are shown at their own scale.
                float dx = -this.focusX + x;
                float dy = -this.focusY + radius;
                this.shaderMatrix.postTranslate(dx, dy);
                this.bitmapPaint.getShader().setLocalMatrix(this.shaderMatrix);
                this.magnifierPath.reset();
                this.magnifierPath.addCircle(x, radius, radius, Path.Direction.CW);
                // The clip is never restored, so every later draw in this pass, the ring included,
                // stays inside the circle.
                if (canvas != null){
                    canvas.clipPath(this.magnifierPath);
                }

                if (canvas != null){
                    canvas.drawCircle(x, radius, radius, this.bitmapPaint);
                }

                // Bounding box of the circle: for x = 498 and radius 100 it runs from (398, 0) to
                // (598, 200).
                float left = x - radius;
                float top = radius - radius;
                float right = x + radius;
                float bottom = radius + radius;
                // Each branch erases two half-ellipses, one for each bitmap edge nearest the
                // focus. Each oval is centred on that edge's view position, its bitmap coordinate
                // shifted by (dx, dy), and the half outside the bitmap is cleared. With radius 100
                // and focusY 40, arcRectTop spans y 0 to 120, so its centre at 60 is the top edge.
                // At exactly half the width or height, the first matching branch wins.
                if (this.focusX <= this.bitmapWidth / 2f && this.focusY <= this.bitmapHeight / 2f) {
                    this.arcRectTop.left = left;
                    this.arcRectTop.top = top;
                    this.arcRectTop.right = right;
                    this.arcRectTop.bottom = bottom - 2f * this.focusY;
                    this.arcRectBottom.left = left;
                    this.arcRectBottom.top = top;
                    // Its horizontal centre, x - focusX, is the bitmap's left edge, and the sweep
                    // from 90 to 270 degrees clears the left half.
                    this.arcRectBottom.right = right - 2f * this.focusX;
                    this.arcRectBottom.bottom = bottom;
                    if (canvas != null){
                        canvas.drawArc(this.arcRectTop, 180.0F, 180.0F, true, this.clearPaint);
                    }

                    if (canvas != null){
                        canvas.drawArc(this.arcRectBottom, 90.0F, 180.0F, true, this.clearPaint);
                    }
                } else if (this.focusX >= this.bitmapWidth / 2f && this.focusY <= this.bitmapHeight / 2f) {
                    this.arcRectTop.left = left;
                    this.arcRectTop.top = top;
                    this.arcRectTop.right = right;
                    this.arcRectTop.bottom = bottom - 2f * this.focusY;
                    // Centre x + bitmapWidth - focusX is the bitmap's right edge; the sweep from
                    // 270 to 450 degrees clears the right half.
                    this.arcRectRight.left = left + 2f * (this.bitmapWidth - this.focusX);
                    this.arcRectRight.top = top;
                    this.arcRectRight.right = right;
                    this.arcRectRight.bottom = bottom;
                    if (canvas != null){
                        canvas.drawArc(this.arcRectTop, 180.0F, 180.0F, true, this.clearPaint);
                    }

                    if (canvas != null){
                        canvas.drawArc(this.arcRectRight, 270.0F, 180.0F, true, this.clearPaint);
                    }
                } else if (this.focusX >= this.bitmapWidth / 2f && this.focusY >= this.bitmapHeight / 2f) {
                    this.arcRectRight.left = left + 2f * (this.bitmapWidth - this.focusX);
                    this.arcRectRight.top = top;
                    this.arcRectRight.right = right;
                    this.arcRectRight.bottom = bottom;
                    this.arcRectBottom.left = left;
                    // Centre radius + bitmapHeight - focusY is the bitmap's bottom edge, and the
                    // sweep from 0 to 180 degrees clears the lower half.
                    this.arcRectBottom.top = top + 2f * (this.bitmapHeight - this.focusY);
                    this.arcRectBottom.right = right;
                    this.arcRectBottom.bottom = bottom;
                    if (canvas != null){
                        canvas.drawArc(this.arcRectRight, 270.0F, 180.0F, true, this.clearPaint);
                    }

                    if (canvas != null){
                        canvas.drawArc(this.arcRectBottom, 0.0F, 180.0F, true, this.clearPaint);
                    }
                } else if (this.focusX <= this.bitmapWidth / 2f && this.focusY >= this.bitmapHeight / 2f) {
                    this.arcRectLeft.left = left;
                    this.arcRectLeft.top = top;
                    this.arcRectLeft.right = right - 2f * this.focusX;
                    this.arcRectLeft.bottom = bottom;
                    this.arcRectBottom.left = left;
                    this.arcRectBottom.top = top + 2f * (this.bitmapHeight - this.focusY);
                    this.arcRectBottom.right = right;
                    this.arcRectBottom.bottom = bottom;
                    if (canvas != null){
                        canvas.drawArc(this.arcRectLeft, 90.0F, 180.0F, true, this.clearPaint);
                    }

                    if (canvas != null){
                        canvas.drawArc(this.arcRectBottom, 0.0F, 180.0F, true, this.clearPaint);
                    }
                }

                // Crosshair arms reach a quarter radius from the centre, marking the focus point
                // itself.
                if (canvas != null){
                   canvas.drawLine(x, radius - radius / 4f, x, radius + radius / 4f, this.crosshairPaint); //VERTICAL LINE
                }

                if (canvas != null){
                    canvas.drawLine(x - radius / 4f, radius, x + radius / 4f, radius, crosshairPaint); //HORIZONTAL LINE

                }

                // The ring's stroke is centred on the clip edge, so only its inner half shows.
                if (canvas != null){
                    canvas.drawCircle(x, radius, radius, circleBorderPaint); //circle border
                }
            }

        }


        /**
         * x and y must be in the bitmap's pixel space, because onDraw compares them with
         * bitmapWidth and bitmapHeight.
         */
        public final void showAt(float x, float y){
            this.magnifying = true;
            this.focusX = x;
            this.focusY = y;
            this.invalidate();
        }

        public final void hide(){
            this.magnifying = false;
            this.invalidate();
        }

        public MagnifierImageView(Context context, AttributeSet attrs, int defaultStyle) {
            super(context, attrs, defaultStyle);

            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            crosshairPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circleBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shaderMatrix = new Matrix();
            bitmapWidth = 1f;
            bitmapHeight = 1f;
            arcRectLeft = new RectF();
            arcRectTop = new RectF();
            arcRectRight = new RectF();
            arcRectBottom = new RectF();
            magnifierPath = new Path();

            // Dimension resources replace the field defaults of 2 and 5 before the paints read
            // them.
            borderWidth = this.getResources().getDimension(R.dimen.magnifierStrokeWidth);
            markerStrokeWidth = this.getResources().getDimension(R.dimen.magnifierMarkerLineStrokeWidth);

            // After setBitmap installs the shader, this paint fills with bitmap pixels instead of
            // the accent colour; the shadow layer adds a 16px dark-grey blur to what it draws.
            this.bitmapPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
            this.bitmapPaint.setShadowLayer(16.0F, 0.0F, 0.0F, Color.DKGRAY);
            this.bitmapPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            this.crosshairPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
            this.crosshairPaint.setStrokeWidth(markerStrokeWidth);
            this.crosshairPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            this.circleBorderPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
            // The second colour call wins, so the ring is white.
            this.circleBorderPaint.setColor(Color.WHITE);
            this.circleBorderPaint.setStrokeWidth(borderWidth);
            this.circleBorderPaint.setStyle(Paint.Style.STROKE);

            // CLEAR makes the arcs drawn with this paint clear the pixels they cover instead of
            // painting them.
            this.clearPaint.setStyle(Paint.Style.FILL);
            this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        public MagnifierImageView(Context context) {
            this(context, null, 0);
        }

        public MagnifierImageView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }


}
