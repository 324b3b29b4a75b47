// Stand-in for CameraX's CameraInfo (CameraX is not served here), reached through e1.c():
// e() is hasFlashUnit, and the camera has one.
package androidx.camera.core;

public final class CameraInfo {
    CameraInfo() {
    }

    /** hasFlashUnit */
    public boolean e() {
        return true;
    }
}
