// Stand-in for Firebase Realtime Database's DatabaseReference (Firebase is not served here): a
// path into the local JSON store that FirebaseDatabase keeps.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;

public class DatabaseReference {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    static String normalize(String path) {
        StringBuilder out = new StringBuilder();
        if (path != null) {
            for (String part : path.split("/")) {
                if (!part.isEmpty()) {
                    if (out.length() > 0) {
                        out.append('/');
                    }
                    out.append(part);
                }
            }
        }
        return out.toString();
    }

    public DatabaseReference child(String pathString) {
        // No check for characters such as . # $ [ ], which Firebase rejects with an exception.
        return new DatabaseReference(database, normalize(path + "/" + pathString));
    }

    /** A child under a new key: 8 characters of time then 12 random ones, so keys sort by time. */
    public DatabaseReference push() {
        char[] key = new char[20];
        long now = System.currentTimeMillis();
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        // Fresh random characters each time, so two keys made in the same millisecond may sort out
        // of order; Firebase increments the previous key's random part instead.
        for (int i = 8; i < 20; i++) {
            key[i] = PUSH_CHARS.charAt(RANDOM.nextInt(64));
        }
        return child(new String(key));
    }

    /** The last part of the path; null at the root. */
    public String getKey() {
        if (path.isEmpty()) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Writes the value (null removes it) to the file; the task completes once it is written. */
    public Task<Void> setValue(Object value) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        try {
            database.write(path, value);
            source.setResult(null);
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** Hears the value now and after every write at, above or below this path, until removed. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }
}
