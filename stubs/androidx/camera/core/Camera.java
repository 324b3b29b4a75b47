// Stand-in for CameraX's Camera (CameraX is not served here).
package androidx.camera.core;

public final class Camera {
    private final CameraControl control = new CameraControl();
    private final CameraInfo info = new CameraInfo();

    /** Made by the provider when use cases are bound; the preview starts showing the scene. */
    public Camera(Preview preview) {
        if (preview != null) {
            // Asks for the surface at once; CameraX asks asynchronously.
            preview.bound();
        }
    }

    public CameraControl getCameraControl() {
        return control;
    }

    public CameraInfo getCameraInfo() {
        return info;
    }
}
