// Stand-in for CameraX's FocusMeteringAction under the shrunk name its caller uses (p1; CameraX
// is not served here). p1.a is FocusMeteringAction.Builder(point); a() is build.
package androidx.camera.core;

public final class p1 {
    final f2 point;

    private p1(f2 point) {
        this.point = point;
    }

    public static final class a {
        private final f2 point;

        public a(f2 point) {
            this.point = point;
        }

        /** build */
        public p1 a() {
            return new p1(point);
        }
    }
}
