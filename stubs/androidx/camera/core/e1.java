// Stand-in for CameraX's Camera under the shrunk name its caller uses (e1; CameraX is not served
// here): b() is getCameraControl, c() is getCameraInfo.
package androidx.camera.core;

public final class e1 {
    private final CameraControl control = new CameraControl();
    private final CameraInfo info = new CameraInfo();

    /** Made by the provider when use cases are bound; the preview starts showing the scene. */
    public e1(h2 preview) {
        if (preview != null) {
            preview.bound();
        }
    }

    /** getCameraControl */
    public CameraControl b() {
        return control;
    }

    /** getCameraInfo */
    public CameraInfo c() {
        return info;
    }
}
