/*
 * Reads all bytes behind a content Uri through the application ContentResolver, yielding null when
 * anything thrown is caught.
 */
package com.garsario.ui.admin

import android.app.Application
import android.net.Uri

private class ConfigMediaBytesReader(
    private val application: Application,
    private val uri: Uri,
) {
    fun readBytes(): ByteArray? =
        runCatching {
            // A null stream also yields null, and use closes the stream.
            application.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
}
