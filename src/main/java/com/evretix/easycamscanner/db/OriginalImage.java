/*
 * Ties a stored image file to a document and to a saved image through savedImageId.
 * OriginalImageDaoImpl searches on savedImageId to find this file path. All four fields are fixed
 * at construction and all take part in equals and hashCode.
 */
package com.evretix.easycamscanner.db;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class OriginalImage {
    private final long id;

    private final String docNumber;

    private final String filePath;

    /**
     * Throws if docNumber or filePath is null. Both ids accept any value.
     */
    public OriginalImage(long id, String docNumber, String filePath, long savedImageId) {
        Intrinsics.checkNotNullParameter(docNumber, "docNumber");
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        this.id = id;
        this.docNumber = docNumber;
        this.filePath = filePath;
        this.savedImageId = savedImageId;
    }

    public final long getId() {
        return this.id;
    }

    public final String getDocNumber() {
        return this.docNumber;
    }

    public final String getFilePath() {
        return this.filePath;
    }

    public final long getSavedImageId() {
        return this.savedImageId;
    }

    private final long savedImageId;

    // Kotlin default-argument constructor: bit 0 of mask replaces id with 0, bit 3 replaces savedImageId with 0.
    public OriginalImage(long id, String docNumber, String filePath, long savedImageId, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 0L : id, docNumber, filePath, (mask & 8) != 0 ? 0L : savedImageId);
    }

    public boolean equals(Object obj) {
        boolean result;
        // An object equals itself without any field comparison. Otherwise every field must match,
        // and null or any other type gives false.
        if (this != obj) {
            matches: {
                if (obj instanceof OriginalImage) {
                    OriginalImage other = (OriginalImage)obj;
                    if (this.id == other.id && Intrinsics.areEqual(this.docNumber, other.docNumber) && Intrinsics.areEqual(this.filePath, other.filePath) && this.savedImageId == other.savedImageId) {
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
     * The four field hashes are combined with factor 31 in the order id, docNumber, filePath,
     * savedImageId. Example: id 0, "a" (97), "b" (98) and savedImageId 0 give (0*31+97)*31+98 =
     * 3105, then 3105*31+0 = 96255.
     */
    public int hashCode() {
        int hash = Long.hashCode(this.id);
        int hashCode = this.docNumber != null ? this.docNumber.hashCode() : 0;
        int result = (hash * 31 + hashCode) * 31 + (this.filePath != null ? this.filePath.hashCode() : 0);
        hashCode = Long.hashCode(this.savedImageId);
        return result * 31 + hashCode;
    }

    public String toString() {
        return "OriginalImages(id=" + this.id + ", docNumber=" + this.docNumber + ", filePath=" + this.filePath + ", savedImageId=" + this.savedImageId + ")";
    }
}
