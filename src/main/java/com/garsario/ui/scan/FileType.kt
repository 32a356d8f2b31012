package com.garsario.ui.scan

import android.webkit.MimeTypeMap

/** Kind of a file, from the MIME type of its name's extension. */
enum class FileType { AUDIO, VIDEO, IMAGE, DOCUMENT;

    companion object {
        /** Null for a name whose extension has no MIME type (and for folders, which have none). */
        fun of(name: String): FileType? {
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
                ?: return null
            return when (mime.substringBefore('/')) {
                "audio" -> AUDIO
                "video" -> VIDEO
                "image" -> IMAGE
                else -> DOCUMENT
            }
        }
    }
}
