package com.garsario.core.joc

/** A file to process: sequence number, display name, source location, byte size. */
data class JocFileRef(val seq: Int, val name: String, val source: String, val size: Long)
