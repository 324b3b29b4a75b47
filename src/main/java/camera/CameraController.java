/*
 * Wraps CameraX for a capture screen. startCamera gets the process camera provider asynchronously,
 * builds a preview shown in the given PreviewView and a still-capture use case, binds both to the
 * lifecycle owner, and stores the camera, selector and use cases in fields. takePicture,
 * setFlashMode and focusAt all read those fields, so they need startCamera's main-thread callback
 * to have finished first; before that, takePicture and focusAt throw, and setFlashMode throws for
 * codes 1 to 4. Binding failures go to the optional ErrorListener, and capture results go to a
 * CaptureListener passed with each call. Whether the bound camera has a flash unit is published
 * through a LiveData.
 */
package camera;

import android.content.Context;
import android.util.Log;
import android.view.Display;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.DisplayOrientedMeteringPointFactory;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import app.util.FileStorage;

import java.io.File;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.jvm.internal.Intrinsics;

public final class CameraController {

    /**
     * Receives the outcome of one takePicture call on the main thread: either the absolute path of
     * the written JPEG or an error message that is never null.
     */
    public interface CaptureListener {
        void onImageSaved(String filePath);
        void onCaptureError(String error);
    }

    /**
     * Supplies the temp file that each capture is written to.
     */
    private final FileStorage fileManager;
    /**
     * This field and the four below it are set inside startCamera's callback and replaced on each
     * call; they stay null until that callback first runs.
     */
    private Camera camera;
    /**
     * True while a focus request is in flight; the completion listener clears it on the main
     * executor.
     */
    private boolean focusing;
    private Preview preview;
    private ImageCapture imageCapture;
    private CameraSelector cameraSelector;
    private ProcessCameraProvider cameraProvider;
    /**
     * Holds whether the bound camera has a flash unit; it starts false and stays false until a
     * binding succeeds.
     */
    private MutableLiveData<Boolean> torchState;

    // Callback interface
    public interface ErrorListener {
        /**
         * Called with the exception message when binding fails; the listener itself may be null,
         * and so may the message passed to it.
         */
        void onError(String message);
    }


    private final Context context;
    private final LifecycleOwner lifecycleOwner;
    private final PreviewView viewFinder;
    private final ErrorListener errorListener;

    /**
     * Only stores the collaborators; no camera work starts until startCamera is called.
     */
    public CameraController(Context context, LifecycleOwner lifecycleOwner, PreviewView viewFinder, ErrorListener errorListener) {
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
        this.viewFinder = viewFinder;
        this.errorListener = errorListener;
        this.fileManager = new FileStorage(this.context);
        this.torchState = new MutableLiveData<>(false);
    }


    /*
    Bën startCamera(lensFacing) duke:

    Vendosur CameraSelector (LENS_FACING_BACK / FRONT)

    Krijuar Preview që përdorim nga viewFinder

    Krijuar ImageCapture për fotot

    Nihësuar camera me lifecycle

    E ruajut camera reference për kontrollet më vonë
    */

    public final void startCamera(final int lensFacing) {

        // The provider is obtained asynchronously, and everything else happens in the listener
        // once the future completes.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        Intrinsics.checkNotNullExpressionValue(cameraProviderFuture, "ProcessCameraProvider.getInstance(context)");

        // Runs on the main executor, so the PreviewView and the LiveData are touched on the main
        // thread, as setValue requires.
        cameraProviderFuture.addListener(new Runnable() {

            @Override
            public final void run() {
                try {
                    cameraProvider = cameraProviderFuture.get();
                    Intrinsics.checkNotNullExpressionValue(cameraProvider, "cameraProviderFuture.get()");

                    Preview.Builder previewBuilder = new Preview.Builder();
                    // viewFinder.getDisplay() returns null until the view is attached to a window,
                    // so starting earlier throws here, and the outer catch rethrows the error.
                    previewBuilder.setTargetRotation(viewFinder.getDisplay().getRotation());
                    previewBuilder.setTargetAspectRatio(0);
                    preview = previewBuilder.build();

                    Intrinsics.checkNotNullExpressionValue(preview, "Preview.Builder()\n      \u2026\n                .build()");

                    // Chooses TextureView rendering for the preview before the surface provider is
                    // connected to the Preview use case.
                    viewFinder.setPreferredImplementationMode(PreviewView.ImplementationMode.TEXTURE_VIEW);
                    preview.setSurfaceProvider(viewFinder.getSurfaceProvider());

                    ImageCapture.Builder captureBuilder = new ImageCapture.Builder();
                    captureBuilder.setCaptureMode(1);
                    captureBuilder.setFlashMode(0);
                    imageCapture = captureBuilder.build();

                    Intrinsics.checkNotNullExpressionValue(imageCapture, "ImageCapture.Builder()\n \u2026\n                .build()");

                    CameraSelector.Builder selectorBuilder = new CameraSelector.Builder();
                    selectorBuilder.requireLensFacing(lensFacing);
                    cameraSelector = selectorBuilder.build();
                    Intrinsics.checkNotNullExpressionValue(cameraSelector, "CameraSelector.Builder()\u2026acing(lensFacing).build()");

                    try {
                        // Unbind use cases before rebinding
                        cameraProvider.unbindAll();

                        // Bind use cases to camera
                        // Bën bind preview + imageCapture në cameraProvider me lifecycle.
                        //Ruan referencat the camera për flash etj
                        camera = cameraProvider.bindToLifecycle(
                                lifecycleOwner,
                                cameraSelector,
                                preview,
                                imageCapture
                        );

                        Intrinsics.checkNotNullExpressionValue(camera, "cameraProvider.bindToLif\u2026r, preview, imageCapture)");
                        // Set on the main thread; it keeps its old value if binding throws.
                        torchState.setValue(camera.getCameraInfo().hasFlashUnit());

                    } catch (Exception exc) {
                        // Binding errors are logged and reported but not rethrown. The old use
                        // cases are already unbound, and camera keeps its previous value, which is
                        // null on the first call.
                        Log.e("CameraXSource", "Use case binding failed", exc);
                        if (errorListener != null) {
                            errorListener.onError(exc.getMessage());
                        }

                    }

                } catch (Exception e) {
                    // Failures before binding, such as those from the provider future or from
                    // building the use cases, escape run() unchanged through rethrow, including
                    // checked exceptions.
                    throw rethrow(e);
                }
            }

            // The cast to T is erased, so any Throwable, checked or not, is thrown as it is
            // without wrapping. The RuntimeException return type only lets the caller write throw
            // rethrow(e), and that throw is never reached.
            private <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
                throw (T) e;
            }

        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * Writes one JPEG to a temp file named from fileName and reports its absolute path;
     * startCamera must already have built the capture use case.
     */
    public final void takePicture(String fileName, final CaptureListener listener) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        Intrinsics.checkNotNullParameter(listener, "listener");
        // The file is chosen before capture so the success callback can report this same path.
        final File tempFile = fileManager.getTempFile(fileName, ".jpg");


        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(tempFile)
                .build();
        Intrinsics.checkNotNullExpressionValue(outputOptions, "ImageCapture.OutputFileO\u2026ile)\n            .build()");

        // Copying the field to a local keeps the null check and the capture call on the same
        // object.
        final ImageCapture capture = this.imageCapture;
        if (capture == null) {
            Intrinsics.throwUninitializedPropertyAccessException("imageCapture");
            throw null;
        }

        // Both callbacks run on the main executor, so the listener can update the UI directly.
        capture.takePicture(
                outputOptions,
                ContextCompat.getMainExecutor(context),
                new ImageCapture.OnImageSavedCallback() {
                    public void onError(ImageCaptureException exc) {

                        Intrinsics.checkNotNullParameter(exc, "exc");
                        // Falls back to a fixed text so that onCaptureError always gets a non-null
                        // message.
                        String message = exc.getMessage();
                        if (message == null) {
                            message = "Error capturing image";
                        }
                        listener.onCaptureError(message);
                    }

                    public void onImageSaved(ImageCapture.OutputFileResults output) {

                        Intrinsics.checkNotNullParameter(output, "output");
                        // The reported path comes from the file chosen above, not from the output
                        // results.
                        File photo = tempFile;
                        Intrinsics.checkNotNullExpressionValue(photo, "photoFile");
                        String absolutePath = photo.getAbsolutePath();
                        Intrinsics.checkNotNullExpressionValue(absolutePath, "photoFile.absolutePath");
                        listener.onImageSaved(absolutePath);

                    }
                });
    }

/*
Kur klikon shutter:

Krijon file me getTempFile()

Ndërtojë opsionet e output-it

Thirret imageCapture.takePicture(...)

Nëse sukses → callback onImageSaved(path)

Nëse dështon → onCaptureError(message)
 */

    //Kjo metodë zgjidh flash mode (AUTO / ON / OFF) ose ndez dritën, pa rishfaq kamerën
    public final boolean setFlashMode(int flashMode) {
        // Returns false only when a camera is bound but the capture use case is not. In every
        // other case it goes on and returns true, even for codes outside 1 to 4, which change
        // nothing.
        if (imageCapture == null && camera != null) {
            return false;
        }
        // Codes 1 to 3 each switch the torch off first, so a torch turned on by code 4 does not
        // stay lit, and then each passes a different library flash constant to the capture use
        // case. Code 4 only turns the torch on and leaves the capture flash mode as it was.
        switch (flashMode) {

            // If camera is still null, this case and the others throw instead of returning false.
            case 1: {
                Camera cam = camera;
                if (cam == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("camera");
                    throw null;
                }
                cam.getCameraControl().enableTorch(false);
                ImageCapture capture = imageCapture;
                if (capture == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("imageCapture");
                    throw null;
                }
                capture.setFlashMode(2);
                break;
            }

            case 2: {
                Camera cam = camera;
                if (cam == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("camera");
                    throw null;
                }
                cam.getCameraControl().enableTorch(false);
                ImageCapture capture = imageCapture;
                if (capture == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("imageCapture");
                    throw null;
                }
                capture.setFlashMode(1);
                break;
            }

            case 3: {
                Camera cam = camera;
                if (cam == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("camera");
                    throw null;
                }
                cam.getCameraControl().enableTorch(false);
                ImageCapture capture = imageCapture;
                if (capture == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("imageCapture");
                    throw null;
                }
                capture.setFlashMode(0);
                break;
            }

            case 4: {
                Camera cam = camera;
                if (cam == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("camera");
                    throw null;
                }
                // The returned future is null-checked but not awaited, so the method returns
                // before the torch actually changes.
                ListenableFuture<Void> torchResult = cam.getCameraControl().enableTorch(true);
                Intrinsics.checkNotNullExpressionValue(torchResult, "camera.cameraControl.enableTorch(true)");
                break;
            }

        }

        return true;
    }

    /**
     * Returned as LiveData so observers get only the read-only type.
     */
    public final LiveData<Boolean> getTorchState() {
        return this.torchState;
    }

    //Kjo metodë kryen fokusim në pikën (x, y) të viewFinder-it.
    public final void focusAt(float x, float y) {

        // Ignores taps while an earlier focus request has not completed, so requests never
        // overlap.
        if (this.focusing) {
            return;
        }

        // The factory maps view coordinates to the camera frame using the display rotation, the
        // lens selector and the view size; for example, a tap at (540, 960) on a 1080×1920 view
        // targets the centre of the frame.
        Display display = this.viewFinder.getDisplay();
        try {
            CameraSelector cameraSelector = this.cameraSelector;

            if (cameraSelector != null) {
                MeteringPoint point = new DisplayOrientedMeteringPointFactory(
                        display,
                        cameraSelector,
                        this.viewFinder.getWidth(),
                        this.viewFinder.getHeight()).createPoint(x, y);

                Intrinsics.checkNotNullExpressionValue(point, "DisplayOrientedMeteringP\u2026      ).createPoint(x, y)");

                FocusMeteringAction action = new FocusMeteringAction.Builder(point)
                        .build();

                Intrinsics.checkNotNullExpressionValue(action, "FocusMeteringAction.Builder(meteringPoint).build()");
                Camera camera = this.camera;

                if (camera != null) {
                    ListenableFuture<FocusMeteringResult> focusFuture = camera.getCameraControl().startFocusAndMetering(action);
                    Intrinsics.checkNotNullExpressionValue(focusFuture, "camera.cameraControl.startFocusAndMetering(action)");
                    // The flag is set only after the request has started, so a throw while
                    // building the point or the action leaves it false.
                    this.focusing = true;
                    // Clear the flag once focusing completes
                    focusFuture.addListener(new Runnable() {
                        public final void run() {
                            focusing = false;
                        }
                    }, ContextCompat.getMainExecutor(this.context));
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("camera");
                    throw null;
                }
            } else {
                // A null selector, like a null camera above, throws an uninitialized-property
                // exception. That exception is not an IllegalArgumentException, so it is not
                // caught below.
                Intrinsics.throwUninitializedPropertyAccessException("cameraSelector");
                throw null;
            }
        } catch (IllegalArgumentException exc) {
            exc.printStackTrace();
            this.focusing = false;
        }

    }
}
