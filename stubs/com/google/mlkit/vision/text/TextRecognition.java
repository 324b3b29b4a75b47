// Stand-in for ML Kit's TextRecognition (ML Kit is not served here): getClient() hands out a
// recogniser that runs Debian's tesseract.
package com.google.mlkit.vision.text;

public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient() {
        return new TextRecognizer();
    }
}
