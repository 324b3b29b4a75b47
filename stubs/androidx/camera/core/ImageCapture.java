// Stand-in for CameraX's ImageCapture, with its Builder, OutputFileOptions, OnImageSavedCallback
// and OutputFileResults (CameraX is not served here).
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

public final class ImageCapture {
    private int flashMode;

    private ImageCapture(int flashMode) {
        this.flashMode = flashMode;
    }

    public void setFlashMode(int flashMode) {
        // Stored, but no capture in this stub reads it; CameraX fires the flash by this mode.
        this.flashMode = flashMode;
    }

    /** The result reaches the callback through the executor. */
    public void takePicture(OutputFileOptions options, Executor executor, final OnImageSavedCallback callback) {
        // Runs even when unbound; CameraX then reports an error instead.
        String scene = System.getProperty("camera.scene");
        File source = scene == null || scene.isEmpty() ? null : new File(scene);
        if (source == null || !source.isFile()) {
            final ImageCaptureException error = new ImageCaptureException(
                    ImageCaptureException.ERROR_CAPTURE_FAILED,
                    "No scene in front of the camera (camera.scene: " + scene + ")", null);
            executor.execute(() -> callback.onError(error));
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
            executor.execute(() -> callback.onError(error));
            return;
        }
        executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
    }

    public static final class Builder {
        private int flashMode = 2;

        public Builder() {
        }

        public Builder setCaptureMode(int captureMode) {
            // Ignored; CameraX trades latency against quality by this mode.
            return this;
        }

        public Builder setFlashMode(int flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(flashMode);
        }
    }

    public static final class OutputFileOptions {
        final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults output);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileResults {
        OutputFileResults() {
        }
    }
}
