// Stand-in for CameraX's CameraInfo (CameraX is not served here), reached through
// Camera.getCameraInfo(): the camera has a flash unit.
package androidx.camera.core;

public final class CameraInfo {
    CameraInfo() {
    }

    public boolean hasFlashUnit() {
        // Fixed; CameraX reports the bound camera's hardware.
        return true;
    }
}
