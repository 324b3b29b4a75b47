// Stand-in for ML Kit's TextRecognizer (ML Kit is not served here): process(image) writes the
// image to a temporary file and runs `tesseract <file> stdout` off the main thread. The task
// completes with the trimmed text or fails with the error; listeners added without an executor
// run on the main thread, as Play services tasks do.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class TextRecognizer {
    TextRecognizer() {
    }

    /**
     * Calls still run after close(), which does nothing here; ML Kit fails process calls on a
     * closed recogniser.
     */
    public Task<Text> process(final InputImage image) {
        final TaskCompletionSource<Text> source = new TaskCompletionSource<>();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setResult(new Text(recognize(image.getBytes())));
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        }, "tesseract");
        worker.setDaemon(true);
        worker.start();
        return source.getTask();
    }

    /** Each process call runs its own tesseract, so nothing is held between calls to release here. */
    public void close() {
    }

    private static String recognize(byte[] bytes) throws IOException, InterruptedException {
        File input = File.createTempFile("ocr", ".img");
        File errors = File.createTempFile("ocr", ".err");
        try {
            try (FileOutputStream out = new FileOutputStream(input)) {
                out.write(bytes);
            }
            Process process = new ProcessBuilder("tesseract", input.getAbsolutePath(), "stdout")
                    .redirectError(errors)
                    .start();
            process.getOutputStream().close();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    text.write(buffer, 0, n);
                }
            }
            int exit = process.waitFor();
            if (exit != 0) {
                String message = new String(Files.readAllBytes(errors.toPath()), StandardCharsets.UTF_8).trim();
                throw new IOException("tesseract failed (" + exit + "): " + message);
            }
            return new String(text.toByteArray(), StandardCharsets.UTF_8).trim();
        } finally {
            input.delete();
            errors.delete();
        }
    }
}
