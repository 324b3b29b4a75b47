// Stand-in for CameraX's Preview under the shrunk name its caller uses (h2; CameraX is not served
// here). h2.d_2 is Preview.Builder: c(rotation) is setTargetRotation, b(ratio) is
// setTargetAspectRatio, c() is build. a(provider) is setSurfaceProvider.
package androidx.camera.core;

public final class h2 {
    private SurfaceProvider surfaceProvider;

    private h2() {
    }

    /** Preview.SurfaceProvider: told when the bound camera starts to show the scene. */
    public interface SurfaceProvider {
        void onSurfaceRequested();
    }

    /** setSurfaceProvider */
    public void a(SurfaceProvider provider) {
        surfaceProvider = provider;
    }

    /** The provider hears that the preview runs, once the preview is bound to a camera. */
    void bound() {
        if (surfaceProvider != null) {
            surfaceProvider.onSurfaceRequested();
        }
    }

    public static final class d_2 {
        public d_2() {
        }

        /** setTargetRotation */
        public d_2 c(int rotation) {
            return this;
        }

        /** setTargetAspectRatio */
        public d_2 b(int aspectRatio) {
            return this;
        }

        /** build */
        public h2 c() {
            return new h2();
        }
    }
}
