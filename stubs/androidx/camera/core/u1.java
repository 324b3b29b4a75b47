// Stand-in for CameraX's ImageCapture under the shrunk name its caller uses (u1; CameraX is not
// served here). u1.h_2 is ImageCapture.Builder (a = setCaptureMode, d = setFlashMode, c = build),
// u1.q is OutputFileOptions with u1.q.a its Builder(File) (a = build), u1.p is
// OnImageSavedCallback (a(u1.r) = onImageSaved, a(ImageCaptureException) = onError), u1.r is
// OutputFileResults; a(flashMode) is setFlashMode and b(options, executor, callback) takePicture.
// The camera sees the JPEG that the system property camera.scene names: a capture copies it to
// the output file; with no such file the capture fails.
package androidx.camera.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class u1 {
    private int flashMode;

    private u1(int flashMode) {
        this.flashMode = flashMode;
    }

    /** setFlashMode */
    public void a(int flashMode) {
        this.flashMode = flashMode;
    }

    /** takePicture: the result reaches the callback through the executor. */
    public void b(q options, Executor executor, final p callback) {
        String scene = System.getProperty("camera.scene");
        File source = scene == null || scene.isEmpty() ? null : new File(scene);
        if (source == null || !source.isFile()) {
            final ImageCaptureException error = new ImageCaptureException(
                    ImageCaptureException.ERROR_CAPTURE_FAILED,
                    "No scene in front of the camera (camera.scene: " + scene + ")", null);
            executor.execute(() -> callback.a(error));
            return;
        }
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(options.file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            final ImageCaptureException error = new ImageCaptureException(
                    ImageCaptureException.ERROR_FILE_IO, "Cannot save capture: " + e.getMessage(), e);
            executor.execute(() -> callback.a(error));
            return;
        }
        executor.execute(() -> callback.a(new r()));
    }

    public static final class h_2 {
        private int flashMode = 2;

        public h_2() {
        }

        /** setCaptureMode */
        public h_2 a(int captureMode) {
            return this;
        }

        /** setFlashMode */
        public h_2 d(int flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        /** build */
        public u1 c() {
            return new u1(flashMode);
        }
    }

    public static final class q {
        final File file;

        private q(File file) {
            this.file = file;
        }

        public static final class a {
            private final File file;

            public a(File file) {
                this.file = file;
            }

            /** build */
            public q a() {
                return new q(file);
            }
        }
    }

    public interface p {
        /** onImageSaved */
        void a(r output);

        /** onError */
        void a(ImageCaptureException exception);
    }

    public static final class r {
        r() {
        }
    }
}
