// Stand-in for Firebase Realtime Database's DataSnapshot (Firebase is not served here): the value
// stored at one path of the local JSON store.
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * The stored value as the real database gives it: String, Boolean, Long (whole numbers),
     * Double, Map<String, Object>, List<Object>, or null when nothing is stored there.
     */
    public Object getValue() {
        return value;
    }
}
