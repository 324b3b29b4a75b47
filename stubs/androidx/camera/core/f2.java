// Stand-in for CameraX's MeteringPoint under the shrunk name its caller uses (f2; CameraX is not
// served here): a point of the view, normalised to 0..1.
package androidx.camera.core;

public final class f2 {
    final float x;
    final float y;

    f2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
