/*
 * Holds a signature file path, the imageId it is stored under and a timestamp. SignatureDaoImpl
 * uses the timestamp to list signatures newest first. All three fields are fixed once built and
 * are compared together by equals and hashCode.
 */
package com.evretix.easycamscanner.db;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Signature {
    private final long imageId;

    private final String filePath;

    /**
     * Throws if filePath is null. imageId and timestamp accept any value.
     */
    public Signature(long imageId, String filePath, long timestamp) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        this.imageId = imageId;
        this.filePath = filePath;
        this.timestamp = timestamp;
    }

    public final String getFilePath() {
        return this.filePath;
    }

    public final long getImageId() {
        return this.imageId;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    private final long timestamp;

    // Kotlin default-argument constructor: bit 0 of mask replaces imageId with 0, bit 2 uses the current time.
    public Signature(long imageId, String filePath, long timestamp, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 0L : imageId, filePath, (mask & 4) != 0 ? System.currentTimeMillis() : timestamp);
    }

    public boolean equals(Object obj) {
        boolean result;
        // The same object is equal at once. Otherwise all three fields must match, and null or
        // another type is unequal.
        if (this != obj) {
            matches: {
                if (obj instanceof Signature) {
                    Signature signature = (Signature)obj;
                    if (this.imageId == signature.imageId && Intrinsics.areEqual(this.filePath, signature.filePath) && this.timestamp == signature.timestamp) {
                        break matches;
                    }
                }

                result = false;
                return result;
            }
        }

        result = true;
        return result;
    }

    /**
     * Example: imageId 1, filePath "a" (hash 97) and timestamp 5 give (1*31+97)*31+5 = 3973.
     */
    public int hashCode() {
        int hash = Long.hashCode(this.imageId);
        int hashCode = this.filePath != null ? this.filePath.hashCode() : 0;
        int result = (hash * 31 + hashCode) * 31;
        hashCode = Long.hashCode(this.timestamp);
        return result + hashCode;
    }

    public String toString() {
        return "Signature(imageId=" + this.imageId + ", filePath=" + this.filePath + ", timestamp=" + this.timestamp + ")";
    }
}
