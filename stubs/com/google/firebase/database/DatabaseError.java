// Stand-in for Firebase Realtime Database's DatabaseError (Firebase is not served here): a read
// of the local JSON store that failed.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
