// Stand-in for ML Kit's InputImage (ML Kit is not served here): the bytes of an image file, read
// through the content resolver.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class InputImage {
    private final byte[] bytes;

    private InputImage(byte[] bytes) {
        this.bytes = bytes;
    }

    public static InputImage fromFilePath(Context context, Uri imageUri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
            if (in == null) {
                throw new IOException("Cannot open " + imageUri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The bytes stay encoded and are never decoded, unlike ML Kit, which reads the image
            // into a bitmap.
            return new InputImage(out.toByteArray());
        }
    }

    /** The encoded image (JPEG, PNG, ...), for the recogniser. */
    public byte[] getBytes() {
        return bytes;
    }
}
