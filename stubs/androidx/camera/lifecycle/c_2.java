// Stand-in for CameraX's ProcessCameraProvider under the shrunk name its caller uses (c_2; CameraX
// is not served here): a(context) is getInstance, a() is unbindAll, a(owner, selector, preview,
// imageCapture) is bindToLifecycle. Binding always succeeds.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.e1;
import androidx.camera.core.h2;
import androidx.camera.core.j1;
import androidx.camera.core.u1;
import androidx.lifecycle.LifecycleOwner;

import androidx.concurrent.futures.ResolvableFuture;

import com.google.common.util.concurrent.ListenableFuture;

public final class c_2 {
    private static final c_2 INSTANCE = new c_2();

    private c_2() {
    }

    /** getInstance: the provider is ready at once. */
    public static ListenableFuture<c_2> a(Context context) {
        ResolvableFuture<c_2> ready = ResolvableFuture.create();
        ready.set(INSTANCE);
        return ready;
    }

    /** unbindAll */
    public void a() {
    }

    /** bindToLifecycle */
    public e1 a(LifecycleOwner lifecycleOwner, j1 cameraSelector, h2 preview, u1 imageCapture) {
        return new e1(preview);
    }
}
