/*
 * Holds one page image of a document: its id, the docNumber of the owning document, its file path
 * and its page number. Only the page number can change after construction. The object travels
 * through a Parcel: writeToParcel writes a long, two strings and an int, and the Parcel
 * constructor reads them back in that same order. equals and hashCode both use all four fields.
 * ImageDaoImpl builds these objects from rows of the images table and writes them back.
 */
package com.evretix.easycamscanner.db;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Image implements Parcelable {
    private final long id;

    private final String docNumber;

    private final String filePath;

    /**
     * This is the only mutable field. Changing it changes equals and hashCode, so an Image should
     * not be altered while it is a key in a hash-based set or map.
     */
    private int pageNo;

    /**
     * Throws if docNumber or filePath is null, so both are non-null after construction. A database
     * row holding NULL in either column cannot become an Image.
     */
    public Image(long id, String docNumber, String filePath, int pageNo) {
        Intrinsics.checkNotNullParameter(docNumber, "docNumber");
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        this.id = id;
        this.docNumber = docNumber;
        this.filePath = filePath;
        this.pageNo = pageNo;
    }

    public final String getDocNumber() {
        return this.docNumber;
    }

    public final String getFilePath() {
        return this.filePath;
    }

    public final long getId() {
        return this.id;
    }

    public final int getPageNo() {
        return this.pageNo;
    }

    // Kotlin default-argument constructor: bit 0 of mask replaces id with 0.
    public Image(long id, String docNumber, String filePath, int pageNo, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 0L : id, docNumber, filePath, pageNo);
    }

    public boolean equals(Object o) {
        boolean result;
        if (o != null && o instanceof Image) {
            Image other = (Image)o;
            if (Intrinsics.areEqual(other.docNumber, this.docNumber) && other.id == this.id && Intrinsics.areEqual(other.filePath, this.filePath) && other.pageNo == this.pageNo) {
                result = true;
                return result;
            }
        }

        result = false;
        return result;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeLong(this.id);
        parcel.writeString(this.docNumber);
        parcel.writeString(this.filePath);
        parcel.writeInt(this.pageNo);
    }

    public final void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    /**
     * A null string in the parcel becomes an empty string, so the non-null checks in the main
     * constructor never fire on parcel input.
     */
    private static String readNonNullString(Parcel parcel) {
        String str = parcel.readString();
        if (str == null) {
            str = "";
        }

        Intrinsics.checkNotNullExpressionValue(str, "parcel.readString() ?: \"\"");
        return str;
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Example: id 1, docNumber "a" (hash 97), filePath "b" (hash 98) and pageNo 2 give 1*31+97 =
     * 128, then 128*31+98 = 4066, then 4066*31+2 = 126048.
     */
    public int hashCode() {
        int idHash = Long.hashCode(this.id);
        int result = idHash * 31 + (this.docNumber != null ? this.docNumber.hashCode() : 0);
        result = result * 31 + (this.filePath != null ? this.filePath.hashCode() : 0);
        result = result * 31 + this.pageNo;
        return result;
    }

    public String toString() {
        return "Images(id=" + this.id + ", docNumber=" + this.docNumber + ", filePath=" + this.filePath + ", pageNo=" + this.pageNo + ")";
    }

    /**
     * Parcelable needs this public static field named CREATOR to rebuild Images from a Parcel.
     */
    public static final CREATOR CREATOR = new CREATOR(null);

    public Image(Parcel parcel) {
        // Java evaluates arguments left to right, so the reads follow the order writeToParcel
        // used: id, docNumber, filePath, pageNo. Reordering these arguments would mix up the
        // fields.
        this(checkedParcel(parcel).readLong(), readNonNullString(parcel), readNonNullString(parcel), parcel.readInt());
    }

    /**
     * Checks the parcel for null before the first read. This is done in a helper because it runs
     * inside this(...), where no statement may come first.
     */
    static Parcel checkedParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        return parcel;
    }

    public static final class CREATOR implements Creator<Image> {
        public Image createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new Image(parcel);
        }

        public Image[] newArray(int size) {
            return new Image[size];
        }

        private CREATOR() {
        }

        public CREATOR(DefaultConstructorMarker marker) {
            this();
        }
    }
}
