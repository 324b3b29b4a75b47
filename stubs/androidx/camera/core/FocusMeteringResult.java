// Stand-in for CameraX's FocusMeteringResult (CameraX is not served here): focus always succeeds.
package androidx.camera.core;

public final class FocusMeteringResult {
    FocusMeteringResult() {
    }
}
