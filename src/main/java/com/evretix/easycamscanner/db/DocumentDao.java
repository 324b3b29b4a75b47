package com.evretix.easycamscanner.db;

import androidx.paging.DataSource;

/**
 * Data access object to perform crud operations on document
 */
public interface DocumentDao {

    /**
     * Inserts captured document
     *
     * @param captureDocument captured document
     */
    void insertDocument(Document captureDocument);

    /**
     * Return all documents
     *
     * @return Return data factory of document entity
     */
    DataSource.Factory<Integer, Document> getDocuments();

    /**
     * Return selected document
     *
     * @param docNumber document id
     */
    Document getDocument(String docNumber);

    void updateDocument(Document document);

    void deleteDocument(Document document);

    /**
     * Returns a paging factory like getDocuments, so results are loaded in pages rather than as
     * one list.
     */
    DataSource.Factory<Integer, Document> searchDocuments(String query);
}
