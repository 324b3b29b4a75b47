// Stand-in for CameraX's CameraControl (CameraX is not served here), reached through
// Camera.getCameraControl(): enableTorch and startFocusAndMetering both complete at once.
package androidx.camera.core;


import androidx.concurrent.futures.ResolvableFuture;

import com.google.common.util.concurrent.ListenableFuture;

public final class CameraControl {
    private boolean torch;

    CameraControl() {
    }

    public ListenableFuture<Void> enableTorch(boolean on) {
        torch = on;
        ResolvableFuture<Void> done = ResolvableFuture.create();
        done.set(null);
        return done;
    }

    public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        ResolvableFuture<FocusMeteringResult> done = ResolvableFuture.create();
        // The action is ignored, unlike CameraX, which meters at the points it holds.
        done.set(new FocusMeteringResult());
        return done;
    }
}
