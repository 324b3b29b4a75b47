package com.evretix.easycamscanner.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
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
        private float bitmapWidth;
        private float bitmapHeight;
        private final RectF arcRectLeft;
        private final RectF arcRectTop;
        private final RectF arcRectRight;
        private final RectF arcRectBottom;
        private final Path magnifierPath;
        private float focusX;
        private float focusY;
        private boolean magnifying;

        private float borderWidth = 2;

        private float markerStrokeWidth = 5;

        public final void setBitmap(Bitmap bitmap, float imageWidth, float imageHeight)
        {
            this.bitmap = bitmap;
            // With CLAMP, edge pixels are stretched beyond the bitmap. The arcs in onDraw erase
            // that stretched area from the lens.
            this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Paint paint = this.bitmapPaint;
            BitmapShader bitmapShader = this.shader;

            paint.setShader((Shader)bitmapShader);
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }

        @Override
        protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            if (this.magnifying) {
                // Reset each frame so translations from earlier frames don't accumulate.
                this.shaderMatrix.reset();
                float width = (float)this.getWidth() / (float)2;
                // The lens radius is one sixth of the view width, and its centre sits at y =
                // radius, touching the top. For example, a 600px-wide view gives radius 100 and a
                // centre at (100+border, 100) or (500-border, 100).
                float radius = width / (float)3;
                // The magnifier moves to the opposite side when the focus is in the top-left quarter
                float x = this.focusX < bitmapWidth / (float)2 && this.focusY < bitmapHeight / (float)2 ? (float)this.getWidth() - radius - borderWidth : radius + borderWidth;
                Matrix matrix = this.shaderMatrix;
                // The shader translation maps the bitmap point (focusX, focusY) onto the lens
                // centre (x, radius), with no scaling. Focus (50,40) with x=500 and radius 100
                // gives dx=450 and dy=60.
                float dx = -this.focusX + x;
                float dy = -this.focusY + radius;
                matrix.postTranslate(dx, dy);
                this.bitmapPaint.getShader().setLocalMatrix(this.shaderMatrix);
                this.magnifierPath.reset();
                this.magnifierPath.addCircle(x, radius, radius, Path.Direction.CW);
                if (canvas != null){
                    // The clip persists for the rest of onDraw. It confines the CLEAR arcs and
                    // crosshair to the lens circle.
                    canvas.clipPath(this.magnifierPath);
                }

                if (canvas != null){
                    canvas.drawCircle(x, radius, radius, this.bitmapPaint);
                }

                float left = x - radius;
                float top = radius - radius;
                float right = x + radius;
                float bottom = radius + radius;
                // A half-ellipse whose centre line lies on the nearer bitmap edges is cleared to
                // remove clamped pixels beyond those edges. The ellipse reaches past the lens edge
                // only when the focus is within radius of a bitmap edge. At exactly half width or
                // height, the first matching branch wins.
                if (this.focusX <= this.bitmapWidth / (float)2 && this.focusY <= this.bitmapHeight / (float)2) {
                    this.arcRectTop.left = left;
                    this.arcRectTop.top = top;
                    this.arcRectTop.right = right;
                    // The ellipse centre is at radius - focusY, which is where the bitmap's top
                    // edge lands in the lens.
                    this.arcRectTop.bottom = bottom - (float)2 * this.focusY;
                    this.arcRectBottom.left = left;
                    this.arcRectBottom.top = top;
                    // The ellipse centre is at x - focusX, the bitmap's left edge. Arc angles
                    // 90..270 cover its left half.
                    this.arcRectBottom.right = right - (float)2 * this.focusX;
                    this.arcRectBottom.bottom = bottom;
                    if (canvas != null){
                        canvas.drawArc(this.arcRectTop, 180.0F, 180.0F, true, this.clearPaint);
                    }

                    if (canvas != null){
                        canvas.drawArc(this.arcRectBottom, 90.0F, 180.0F, true, this.clearPaint);
                    }
                } else if (this.focusX >= this.bitmapWidth / (float)2 && this.focusY <= this.bitmapHeight / (float)2) {
                    this.arcRectTop.left = left;
                    this.arcRectTop.top = top;
                    this.arcRectTop.right = right;
                    this.arcRectTop.bottom = bottom - (float)2 * this.focusY;
                    // The ellipse centre is at x + (bitmapWidth - focusX), the bitmap's right
                    // edge. Arc angles 270..450 cover its right half.
                    this.arcRectRight.left = left + (float)2 * (this.bitmapWidth - this.focusX);
                    this.arcRectRight.top = top;
                    this.arcRectRight.right = right;
                    this.arcRectRight.bottom = bottom;
                    if (canvas != null){
                        canvas.drawArc(this.arcRectTop, 180.0F, 180.0F, true, this.clearPaint);
                    }

                    if (canvas != null){
                        canvas.drawArc(this.arcRectRight, 270.0F, 180.0F, true, this.clearPaint);
                    }
                } else if (this.focusX >= this.bitmapWidth / (float)2 && this.focusY >= this.bitmapHeight / (float)2) {
                    this.arcRectRight.left = left + (float)2 * (this.bitmapWidth - this.focusX);
                    this.arcRectRight.top = top;
                    this.arcRectRight.right = right;
                    this.arcRectRight.bottom = bottom;
                    this.arcRectBottom.left = left;
                    // The ellipse centre is at radius + (bitmapHeight - focusY), the bitmap's
                    // bottom edge. Arc angles 0..180 cover its lower half.
                    this.arcRectBottom.top = top + (float)2 * (this.bitmapHeight - this.focusY);
                    this.arcRectBottom.right = right;
                    this.arcRectBottom.bottom = bottom;
                    if (canvas != null){
                        canvas.drawArc(this.arcRectRight, 270.0F, 180.0F, true, this.clearPaint);
                    }

                    if (canvas != null){
                        canvas.drawArc(this.arcRectBottom, 0.0F, 180.0F, true, this.clearPaint);
                    }
                } else if (this.focusX <= this.bitmapWidth / (float)2 && this.focusY >= this.bitmapHeight / (float)2) {
                    this.arcRectLeft.left = left;
                    this.arcRectLeft.top = top;
                    this.arcRectLeft.right = right - (float)2 * this.focusX;
                    this.arcRectLeft.bottom = bottom;
                    this.arcRectBottom.left = left;
                    this.arcRectBottom.top = top + (float)2 * (this.bitmapHeight - this.focusY);
                    this.arcRectBottom.right = right;
                    this.arcRectBottom.bottom = bottom;
                    if (canvas != null){
                        canvas.drawArc(this.arcRectLeft, 90.0F, 180.0F, true, this.clearPaint);
                    }

                    if (canvas != null){
                        canvas.drawArc(this.arcRectBottom, 0.0F, 180.0F, true, this.clearPaint);
                    }
                }

                if (canvas != null){
                   // The crosshair arms extend radius/4 either side of the lens centre, marking
                   // the focus point.
                   canvas.drawLine(x, radius - radius / (float)4, x, radius + radius / (float)4, this.crosshairPaint); //VERTICAL LINE
                }

                if (canvas != null){
                    canvas.drawLine(x - radius / (float)4, radius, x + radius / (float)4, radius, crosshairPaint); //HORIZONTAL LINE

                }

                if (canvas != null){
                    // The border is drawn last so it covers the edges of any cleared arcs.
                    canvas.drawCircle(x, radius, radius, circleBorderPaint); //circle border
                }
            }

        }


        /**
         * x and y must be in the source bitmap's pixel space, since onDraw compares them with the
         * bitmap size. This calls invalidate(), so it belongs on the UI thread.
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

        /**
         * The other constructors delegate here. Until setBitmap runs, the bitmap size is 1x1, so
         * the quadrant tests compare against 0.5.
         */
        public MagnifierImageView(Context context, AttributeSet attrs, int defaultStyle) {
            super(context, attrs, defaultStyle);

            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            crosshairPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circleBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shaderMatrix = new Matrix();
            bitmapWidth = (float) 1;
            bitmapHeight = (float) 1;
            arcRectLeft = new RectF();
            arcRectTop = new RectF();
            arcRectRight = new RectF();
            arcRectBottom = new RectF();
            magnifierPath = new Path();

            // These resource values replace the field defaults of 2 and 5.
            borderWidth = this.getResources().getDimension(R.dimen.magnifierStrokeWidth);
            markerStrokeWidth = this.getResources().getDimension(R.dimen.magnifierMarkerLineStrokeWidth);

            Paint paint;
            paint = this.bitmapPaint;
            int color = ContextCompat.getColor(context, R.color.colorAccent);

            paint.setColor(color);

            paint = this.bitmapPaint;

            paint.setShadowLayer(16.0F, 0.0F, 0.0F, -12303292);


            paint = this.bitmapPaint;
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            paint = this.crosshairPaint;
            color = ContextCompat.getColor(context, R.color.colorAccent);
            paint.setColor(color);

            paint = this.crosshairPaint;
            paint.setStrokeWidth(markerStrokeWidth);

            paint = this.crosshairPaint;
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            paint = this.circleBorderPaint;

            color = ContextCompat.getColor(context, R.color.colorAccent);

            paint.setColor(color);



            paint = this.circleBorderPaint;
            paint.setColor(-1);

            paint = this.circleBorderPaint;
            paint.setStrokeWidth(borderWidth);

            paint = this.circleBorderPaint;
            paint.setStyle(Paint.Style.STROKE);

            paint = this.clearPaint;
            paint.setStyle(Paint.Style.FILL);

            paint = this.clearPaint;
            // With CLEAR, the pixels this paint covers become transparent, cutting through the
            // lens to what lies behind the view.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        public MagnifierImageView(Context context) {
            this(context, null, 0);
        }

        public MagnifierImageView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }


}
