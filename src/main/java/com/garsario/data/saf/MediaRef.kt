/*
 * Immutable value describing one media file: URI, name, MIME type, size and modification time.
 */
package com.garsario.data.saf

data class MediaRef(
    val uri: String,
    val name: String,
    val mime: String,
    val size: Long,
    val lastModified: Long,
    val relativePath: String = ""
)
