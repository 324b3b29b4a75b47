/*
 * Keeps every write the app makes to the media store in plain collections, which tests read back
 * after the code under test has run.
 */
package com.evretix.easycamscanner.shadows

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Stands in for the platform's media provider, which Robolectric lacks: register it for MediaStore's
 * authority with `Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)`.
 * Each insert is recorded and gets a new row uri whose bytes go to a temp file; updates are recorded.
 */
class MediaProvider : ContentProvider() {
    val inserts = mutableListOf<ContentValues>()
    val updates = mutableListOf<Pair<Uri, ContentValues>>()
    val files = mutableMapOf<Uri, File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        inserts += ContentValues(values)
        // Row ids follow the insert count, so the first insert gets id 1. Each row gets its own
        // empty temp file, which openFile later hands out.
        return ContentUris.withAppendedId(uri, inserts.size.toLong()).also { files[it] = File.createTempFile("media", ".jpg") }
    }

    /**
     * getValue throws for any uri that insert never returned.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files.getValue(uri), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        updates += uri to ContentValues(values)
        // Always reports one row changed, whatever the selection.
        return 1
    }

    /**
     * Queries return null and deletes change nothing.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun getType(uri: Uri) = "image/jpeg"
}
