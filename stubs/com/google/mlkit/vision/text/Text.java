// Stand-in for ML Kit's Text (ML Kit is not served here): the recognised text as one string.
package com.google.mlkit.vision.text;

public final class Text {
    private final String text;

    Text(String text) {
        this.text = text;
    }

    /**
     * Only the whole string; ML Kit also gives blocks.
     */
    public String getText() {
        return text;
    }
}
