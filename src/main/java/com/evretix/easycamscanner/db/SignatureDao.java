/*
 * Adds signatures and lists them all, newest timestamp first.
 */
package com.evretix.easycamscanner.db;

import java.util.List;

public interface SignatureDao {
    void insert(Signature signature);

    List<Signature> getAllSignatures();
}
