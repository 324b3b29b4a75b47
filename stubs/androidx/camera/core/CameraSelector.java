// Stand-in for CameraX's CameraSelector (CameraX is not served here): the lens constants its
// callers read. The selector itself, as the shrunk builds name it, is j1.
package androidx.camera.core;

public final class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;

    private CameraSelector() {
    }
}
