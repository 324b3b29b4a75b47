/*
 * Keeps a document's files in fixed subdirectories of app storage, named by the suffix fields.
 * Each directory getter builds its path and creates the directory on first use. Creation failure
 * is only logged, and the File is returned anyway. The file getters place the name inside those
 * directories. saveStreamToTempFile writes a stream into the temp directory through getTempFile.
 */
package app.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class FileStorage {
    /**
     * These names are public static and not final, so changing one redirects every later path
     * built from it.
     */
    public static String tempSuffix = ".Temp";
    public static String originalSuffix = ".Original";
    public static String signatureSuffix = ".Signature";
    public static String finalSuffix = ".Final";
    public static String pdfSuffix = ".pdf";
    /**
     * Never reassigned here, so every path resolves under getFilesDir().
     */
    private boolean useInternalStorage = true;
    private Context context;

    public FileStorage(Context context) {
        this.context = context;
    }

    /**
     * Only creates the directory. Nothing in this class returns or writes into it.
     */
    public void createOriginalDirectory() {
        File mediaStorageDir = null;
        if (useInternalStorage) {
            mediaStorageDir = new File(context.getFilesDir(), originalSuffix);
        } else {
            mediaStorageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), originalSuffix);
        }
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.e("CapturedImages", "Failed to create directory");
            }
        }
    }

    /**
     * Called again by getFinalFile for every file, so a directory deleted at runtime is recreated
     * on the next lookup.
     */
    public File getFinalDir() {
        File mediaStorageDir = null;
        if (useInternalStorage) {
            mediaStorageDir = new File(context.getFilesDir(), finalSuffix);
        } else {
            mediaStorageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), finalSuffix);
        }
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.e("CapturedImages", "Failed to create directory");
            }
        }
        return mediaStorageDir;
    }

    public File getPdfDir() {
        File mediaStorageDir = null;
        if (useInternalStorage) {
            mediaStorageDir = new File(context.getFilesDir(), pdfSuffix);
        } else {
            mediaStorageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), pdfSuffix);
        }
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.e("CapturedImages", "Failed to create directory");
            }
        }
        return mediaStorageDir;
    }

    public File getSignatureDir() {
        File mediaStorageDir = null;
        if (useInternalStorage) {
            mediaStorageDir = new File(context.getFilesDir(),signatureSuffix);
        } else {
            mediaStorageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),signatureSuffix);
        }
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.e("CapturedImages", "Failed to create directory");
            }
        }
        return mediaStorageDir;
    }

    public File getTempDir() {
        File mediaStorageDir = null;
        if (useInternalStorage) {
            mediaStorageDir = new File(context.getFilesDir(), tempSuffix);
        } else {
            mediaStorageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), tempSuffix);
        }
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.e("CapturedImages", "Failed to create directory");
            }
        }
        return mediaStorageDir;
    }

    /**
     * Unlike the directory getters, this creates nothing. A null directory is caught and reported
     * as a null path, which callers must check.
     */
    public String getBaseDirPath(){
        try {
            if (useInternalStorage) {
                return context.getFilesDir().getAbsolutePath();
            } else {
                return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            }
        }catch (NullPointerException e){
            e.printStackTrace();
            return null;
        }
    }

    public File getFinalFile(String docName, String fileName) {
        // The two parts are joined with no separator, so "a" and "b" give a file named "ab".
        return new File(getFinalDir(),docName+fileName);
    }

    public File getPdfFile(String docName, String fileName) {
        return new File(getPdfDir(),docName+fileName);
    }

    public File getSignatureFile(String docName, String fileName) {
        return new File(getSignatureDir(),docName+fileName);
    }

    public File getTempFile(String docName, String fileName) {
        return new File(getTempDir(),docName+fileName);
    }

    /**
     * Copies the stream in 1 KB chunks, replacing any file of the same name. The caller's input
     * stream is closed. Returns null on any exception.
     */
    public File saveStreamToTempFile(String docName, String fileName, InputStream inputStream) {
        File outputFile = null;
        try {
            outputFile = getTempFile(docName, fileName);
            // Try-with-resources closes the output stream first and then the caller's input
            // stream, even when the copy throws.
            try (inputStream; FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                // Writes only the bytesRead bytes, so a short final chunk does not carry stale
                // bytes from the previous read.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                }
                fileOutputStream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A file already opened and partly written is left on disk when this returns null.
            return null;
        }
        return outputFile;
    }
}
