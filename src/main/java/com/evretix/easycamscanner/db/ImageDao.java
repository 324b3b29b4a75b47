/*
 * Data access for the images table: single-row writes, lookups by file path or document, and a
 * bulk delete.
 */
package com.evretix.easycamscanner.db;

import java.util.List;

public interface ImageDao {
    void delete(Image image);

    void update(Image image);

    void insert(Image image);

    long getIdByFilePath(String filePath);

    List<Image> getImagesByDocNumber(String docNumber);

    void deleteByDocNumber(String docNumber);
}
