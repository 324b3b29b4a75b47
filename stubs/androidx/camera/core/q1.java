// Stand-in for CameraX's FocusMeteringResult under the shrunk name its caller uses (q1; CameraX is
// not served here): focus always succeeds.
package androidx.camera.core;

public final class q1 {
    q1() {
    }
}
