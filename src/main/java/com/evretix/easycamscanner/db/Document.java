/*
 * Holds one row of the document table as a value object: one constructor stores all six fields,
 * and a second fills modifiedTimestamp and pageNumber from a bit mask before delegating to it.
 * equals, hashCode and toString all read the same six fields, so instances with equal field values
 * compare equal, hash alike and print alike. latestImagePath is the only field that can change
 * after construction.
 */
package com.evretix.easycamscanner.db;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Entity class representing one row of the document table.
 *
 * @param docNumber Primary key of the document table.
 * @param docName   Name of the document.
 * @param timeStamp Created time of document.
 * @param modifiedTimestamp Timestamp when the document was last updated
 * @param latestImagePath Latest image Path of the Document
 * @param pageNumber Latest page number of the Document
 */
public final class Document {
    private final String docNumber;

    private final String docName;

    private final long timeStamp;

    private final long modifiedTimestamp;

    /**
     * The only non-final field; setLatestImagePath replaces it in place, which changes both equals
     * and hashCode, so an instance should not be changed while it is a key or element in a
     * hash-based collection.
     */
    private String latestImagePath;

    private final int pageNumber;

    public Document(String docNumber, String docName, long timeStamp, long modifiedTimestamp,
                    String latestImagePath, int pageNumber) {
        this.docNumber = docNumber;
        this.docName = docName;
        this.timeStamp = timeStamp;
        this.modifiedTimestamp = modifiedTimestamp;
        this.latestImagePath = latestImagePath;
        this.pageNumber = pageNumber;
    }

    public final String getDocName() {
        return this.docName;
    }

    public final String getDocNumber() {
        return this.docNumber;
    }

    public final String getLatestImagePath() {
        return this.latestImagePath;
    }

    public final long getModifiedTimestamp() {
        return this.modifiedTimestamp;
    }

    public final int getPageNumber() {
        return this.pageNumber;
    }

    @Override
    public boolean equals(Object object) {
        // Starts false, so a null argument or a non-Document stays unequal; Intrinsics.areEqual
        // below counts two null strings as equal and otherwise calls equals, while the long and
        // int fields compare by value.
        boolean isEqual = false;

        if (object != null && object instanceof Document) {
            Document otherDocEntity = (Document) object;

            isEqual = Intrinsics.areEqual(otherDocEntity.docNumber, this.docNumber)
                    && Intrinsics.areEqual(otherDocEntity.docName, this.docName)
                    && otherDocEntity.timeStamp == this.timeStamp
                    && otherDocEntity.modifiedTimestamp == this.modifiedTimestamp
                    && Intrinsics.areEqual(otherDocEntity.latestImagePath, this.latestImagePath)
                    && otherDocEntity.pageNumber == this.pageNumber;
        }
        return isEqual;
    }

    public final long getTimeStamp() {
        return this.timeStamp;
    }

    /* Bit 8 of mask selects the current time for modifiedTimestamp, bit 32 selects 1 for pageNumber */
    public Document(String docNumber,
                    String docName, long timeStamp,
                    long modifiedTimestamp,
                    String latestImagePath,
                    int pageNumber,
                    int mask,
                    DefaultConstructorMarker defaultMarker) {
        // The marker argument is never read and only gives this constructor a distinct signature.
        // Bits other than 8 and 32 are ignored, so mask 40 (32 + 8) yields the current time and
        // page 1, while mask 0 keeps every passed value.
        this(docNumber,
                docName,
                timeStamp,
                ((mask & 8) != 0) ? System.currentTimeMillis() : modifiedTimestamp,
                latestImagePath,
                ((mask & 32) != 0) ? 1 : pageNumber
        );
    }

    public final void setLatestImagePath(String latestImagePath) {
        this.latestImagePath = latestImagePath;
    }

    @Override
    public int hashCode() {
        // Folds the six fields in declaration order, multiplying by 31 between steps and using 0
        // for a null string, so equal instances hash alike; int overflow simply wraps.
        int result = (this.docNumber != null ? this.docNumber.hashCode() : 0) * 31;
        result = (result + (this.docName != null ? this.docName.hashCode() : 0)) * 31;
        result = (result + Long.hashCode(this.timeStamp)) * 31;
        result = (result + Long.hashCode(this.modifiedTimestamp)) * 31;
        result = result + (this.latestImagePath != null ? this.latestImagePath.hashCode() : 0);
        result = result * 31 + this.pageNumber;
        return result;
    }

    @Override
    public String toString() {
        return "Document(docNumber=" + this.docNumber + ", docName=" + this.docName + ", timeStamp="
                + this.timeStamp + ", modifiedTimestamp=" + this.modifiedTimestamp + ", latestImagePath="
                + this.latestImagePath + ", pageNumber=" + this.pageNumber + ")";
    }
}
