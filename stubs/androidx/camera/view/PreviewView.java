// Stand-in for CameraX's PreviewView (CameraX is not served here): a view for layouts that, once
// a bound preview uses its surface provider, shows the scene the camera sees, the JPEG named by
// the system property camera.scene.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.Preview;

import java.io.File;

public class PreviewView extends FrameLayout {
    private final ImageView sceneView;

    public enum ImplementationMode {
        SURFACE_VIEW,
        TEXTURE_VIEW
    }

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sceneView = new ImageView(context);
        sceneView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(sceneView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Empty; CameraX picks a SurfaceView or TextureView by this mode.
     */
    public void setPreferredImplementationMode(ImplementationMode mode) {
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return new Preview.SurfaceProvider() {
            @Override
            public void onSurfaceRequested() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        showScene();
                    }
                });
            }
        };
    }

    private void showScene() {
        // A still picture decoded once, where CameraX streams live frames.
        String scene = System.getProperty("camera.scene");
        if (scene == null || !new File(scene).isFile()) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(scene, options);
        int target = Math.max(Math.max(getWidth(), getHeight()), 1);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= target) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(scene, options);
        if (bitmap != null) {
            sceneView.setImageBitmap(bitmap);
        }
    }
}
