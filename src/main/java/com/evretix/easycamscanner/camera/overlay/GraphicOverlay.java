package com.evretix.easycamscanner.camera.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A view which renders a series of custom graphics to be overlayed on top of an associated preview
 * (i.e., the camera preview). The creator can add graphics objects and remove them,
 * triggering the appropriate drawing and invalidation within the view.
 */
public class GraphicOverlay extends View {
    private int previewWidth;

    public int getPreviewWidth() {
        return this.previewWidth;
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    private int previewHeight;

    public int getPreviewHeight() {
        return this.previewHeight;
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    private final Object lock = new Object();
    private final List<OverlayGraphic> graphics = new ArrayList<>();

    /**
     * Returns the first DocumentOverlay in insertion order, or null when none has been added. The
     * list is read under the lock that add and clear take.
     */
    public DocumentOverlay getDocumentGraphic() {
        synchronized(this.lock) {
            Iterator<OverlayGraphic> iterator = this.graphics.iterator();

            Object element;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                element = iterator.next();
            } while(!(element instanceof DocumentOverlay));

            return (DocumentOverlay)element;
        }
    }

    /**
     * Returns the first IdCardOverlay in insertion order, or null if there is none.
     */
    public IdCardOverlay getDocumentGraphicPortrait() {
        synchronized(this.lock) {
            Iterator<OverlayGraphic> iterator = this.graphics.iterator();

            Object element;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                element = iterator.next();
            } while(!(element instanceof IdCardOverlay));

            return (IdCardOverlay)element;
        }
    }

    /**
     * Returns the first SignatureOverlay in insertion order, or null if there is none.
     */
    public SignatureOverlay getSignGraphic() {
        synchronized(this.lock) {
            Iterator<OverlayGraphic> iterator = this.graphics.iterator();

            Object element;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                element = iterator.next();
            } while(!(element instanceof SignatureOverlay));

            return (SignatureOverlay)element;
        }
    }

    /**
     * Clears under the lock so onDraw never iterates a list being emptied. postInvalidate lets
     * this be called from a non-UI thread.
     */
    public void clearGraphics() {
        synchronized(this.lock) {
            this.graphics.clear();
        }

        this.postInvalidate();
    }

    /**
     * Removes every TextLabelGraphic and redraws only when at least one was removed. It uses
     * invalidate(), so it belongs on the UI thread.
     */
    public void removeTextGraphics() {
        synchronized(this.lock) {
            Iterator<OverlayGraphic> iterator = this.graphics.iterator();

            boolean removedAny = false;
            while(iterator.hasNext()) {
                Object graphic = iterator.next();
                if (graphic instanceof TextLabelGraphic){
                    iterator.remove();
                    removedAny = true;
                }
            }
            if (removedAny){
                this.invalidate();
            }
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.previewWidth > 0 && this.previewHeight > 0) {
            // Scale factors are computed but not applied to the graphics.
            float scaleX = (float) this.getWidth() / (float) this.previewWidth;
            float scaleY = (float) this.getHeight() / (float) this.previewHeight;
        }

        // The list is iterated under the same lock that add and clear take. Graphics draw in
        // insertion order, so later ones paint on top.
        synchronized(this.lock) {
            Iterator<OverlayGraphic> iterator = this.graphics.iterator();

            while(iterator.hasNext()) {
                GraphicOverlay.OverlayGraphic graphic = iterator.next();
                graphic.draw(canvas);
            }

        }
    }

    /**
     * invalidate() here requires the UI thread, unlike clearGraphics.
     */
    public void addGraphic(GraphicOverlay.OverlayGraphic graphic) {
        synchronized(this.lock) {
            this.graphics.add(graphic);
            this.invalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Base class for a graphic drawn by a {@link GraphicOverlay}.
     */
    public abstract static class OverlayGraphic {
        protected final Context context;

        protected abstract void draw(Canvas canvas);

        /**
         * Only the overlay's context is kept, for subclasses' resource lookups.
         */
        protected OverlayGraphic(GraphicOverlay overlay) {
            this.context = overlay.getContext();
        }
    }
}
