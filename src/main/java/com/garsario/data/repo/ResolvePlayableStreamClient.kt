/*
 * Value-equal data holder for a client's name, id, version, body and ua; referer may be omitted.
 */
package com.garsario.data.repo

data class ResolvePlayableStreamClient(
    val name: String,
    val id: String,
    val version: String,
    val body: String,
    val ua: String,
    val referer: String = ""
)
