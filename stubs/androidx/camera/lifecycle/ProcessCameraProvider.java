// Stand-in for CameraX's ProcessCameraProvider (CameraX is not served here). Binding always
// succeeds.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.lifecycle.LifecycleOwner;

import androidx.concurrent.futures.ResolvableFuture;

import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private ProcessCameraProvider() {
    }

    /** The provider is ready at once. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ResolvableFuture<ProcessCameraProvider> ready = ResolvableFuture.create();
        ready.set(INSTANCE);
        return ready;
    }

    /**
     * Empty; CameraX unbinds everything.
     */
    public void unbindAll() {
    }

    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, Preview preview, ImageCapture imageCapture) {
        // Ignores owner and selector, which CameraX uses to pick and run the camera.
        return new Camera(preview);
    }
}
