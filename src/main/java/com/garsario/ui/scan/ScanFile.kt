/*
 * Pairs a media reference with its duration in milliseconds and bitrate.
 */
package com.garsario.ui.scan

import com.garsario.data.saf.MediaRef

/**
 * ScanGroup skips kbps values of zero or below when finding its minimum bitrate.
 */
data class ScanFile(val ref: MediaRef, val durationMs: Long, val kbps: Int)
