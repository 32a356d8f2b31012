/*
 * Holds one client's identity strings; referer defaults to empty.
 */
package com.garsario.work

internal data class YtClient(
    val name: String, val id: String, val version: String,
    val body: String, val ua: String, val referer: String = ""
)
