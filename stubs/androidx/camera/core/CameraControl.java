// Stand-in for CameraX's CameraControl (CameraX is not served here), reached through e1.b():
// a(on) is enableTorch, a(action) is startFocusAndMetering; both complete at once.
package androidx.camera.core;


import androidx.concurrent.futures.ResolvableFuture;

import com.google.common.util.concurrent.ListenableFuture;

public final class CameraControl {
    private boolean torch;

    CameraControl() {
    }

    /** enableTorch */
    public ListenableFuture<Void> a(boolean on) {
        torch = on;
        ResolvableFuture<Void> done = ResolvableFuture.create();
        done.set(null);
        return done;
    }

    /** startFocusAndMetering */
    public ListenableFuture<q1> a(p1 action) {
        ResolvableFuture<q1> done = ResolvableFuture.create();
        done.set(new q1());
        return done;
    }
}
