// Stand-in for CameraX's CameraSelector under the shrunk name its caller uses (j1; CameraX is not
// served here). j1.a is CameraSelector.Builder: a(lensFacing) is requireLensFacing, a() is build.
package androidx.camera.core;

public final class j1 {
    final int lensFacing;

    private j1(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    public static final class a {
        private int lensFacing = CameraSelector.LENS_FACING_BACK;

        public a() {
        }

        /** requireLensFacing */
        public a a(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        /** build */
        public j1 a() {
            return new j1(lensFacing);
        }
    }
}
