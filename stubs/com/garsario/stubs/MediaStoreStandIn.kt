/*
 * Stand-in for the device's MediaStore provider (authority "media"), which the Robolectric host
 * lacks. It keeps Downloads rows (display name, relative path, mime type) in memory and their
 * bytes in files under the app's files dir, so code that writes and finds public files through
 * MediaStore.Downloads can run. Tests register it with Robolectric.setupContentProvider.
 */
package com.garsario.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaStoreStandIn : ContentProvider() {
    private val rows = mutableListOf<ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values).apply { put(MediaStore.MediaColumns._ID, rows.size + 1L) }
        rows += row
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    /** Supports the "col = ? AND col = ?" selections the app uses. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val cols = selection?.split(" AND ")?.map { it.substringBefore(" =").trim() } ?: emptyList()
        val names = projection ?: arrayOf(MediaStore.MediaColumns._ID)
        val cursor = MatrixCursor(names)
        rows.filter { row -> cols.indices.all { row.getAsString(cols[it]) == selectionArgs?.get(it) } }
            .forEach { row -> cursor.addRow(names.map { row.get(it) }) }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(context!!.filesDir, "media-${ContentUris.parseId(uri)}")
        if (!file.exists()) file.createNewFile()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
