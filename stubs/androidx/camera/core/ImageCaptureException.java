// Stand-in for CameraX's ImageCaptureException (CameraX is not served here): a capture that
// produced no picture.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_CAPTURE_FAILED = 2;

    /**
     * Kept with no getter, unlike CameraX's getImageCaptureError.
     */
    private final int imageCaptureError;

    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
        super(message, cause);
        this.imageCaptureError = imageCaptureError;
    }
}
