// Stand-in for CameraX's Preview and its Builder (CameraX is not served here).
package androidx.camera.core;

public final class Preview {
    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    /** Preview.SurfaceProvider: told when the bound camera starts to show the scene. */
    public interface SurfaceProvider {
        void onSurfaceRequested();
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
    }

    /** The provider hears that the preview runs, once the preview is bound to a camera. */
    void bound() {
        if (surfaceProvider != null) {
            surfaceProvider.onSurfaceRequested();
        }
    }

    public static final class Builder {
        public Builder() {
        }

        public Builder setTargetRotation(int rotation) {
            // Ignored, as is the aspect ratio; CameraX orients and sizes output by them.
            return this;
        }

        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
