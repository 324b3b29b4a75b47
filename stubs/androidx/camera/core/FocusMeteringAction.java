// Stand-in for CameraX's FocusMeteringAction (CameraX is not served here).
package androidx.camera.core;

/**
 * Holds only the metering point, unlike CameraX, whose builder also sets metering modes and
 * auto-cancel.
 */
public final class FocusMeteringAction {
    final MeteringPoint point;

    private FocusMeteringAction(MeteringPoint point) {
        this.point = point;
    }

    public static final class Builder {
        private final MeteringPoint point;

        public Builder(MeteringPoint point) {
            this.point = point;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(point);
        }
    }
}
