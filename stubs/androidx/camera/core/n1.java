// Stand-in for CameraX's DisplayOrientedMeteringPointFactory under the shrunk name its caller
// uses (n1; CameraX is not served here): b(x, y) is createPoint.
package androidx.camera.core;

import android.view.Display;

public final class n1 {
    private final float width;
    private final float height;

    public n1(Display display, j1 cameraSelector, float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** createPoint */
    public f2 b(float x, float y) {
        return new f2(width > 0 ? x / width : 0f, height > 0 ? y / height : 0f);
    }
}
