/*
 * Stores original image rows and finds a file path by savedImageId.
 */
package com.evretix.easycamscanner.db;

public interface OriginalImageDao {
    void insert(OriginalImage originalImage);

    String getFilePathBySavedImageId(long savedImageId);
}
