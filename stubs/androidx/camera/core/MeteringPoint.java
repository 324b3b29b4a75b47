// Stand-in for CameraX's MeteringPoint (CameraX is not served here): a point of the view,
// normalised to 0..1.
package androidx.camera.core;

public final class MeteringPoint {
    final float x;
    final float y;

    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
