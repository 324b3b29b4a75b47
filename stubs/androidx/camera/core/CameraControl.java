// Stand-in for CameraX's CameraControl (CameraX is not served here), reached through e1.b():
// a(on) is enableTorch, a(action) is startFocusAndMetering; both complete at once.
package androidx.camera.core;

import androidx.camera.core.impl.utils.futures.Futures;

import com.google.common.util.concurrent.ListenableFuture;

public final class CameraControl {
    private boolean torch;

    CameraControl() {
    }

    /** enableTorch */
    public ListenableFuture<Void> a(boolean on) {
        torch = on;
        return Futures.immediateFuture(null);
    }

    /** startFocusAndMetering */
    public ListenableFuture<q1> a(p1 action) {
        return Futures.immediateFuture(new q1());
    }
}
