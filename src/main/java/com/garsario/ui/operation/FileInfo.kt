/*
 * Pairs a media reference with an integer kbps value.
 */
package com.garsario.ui.operation

import com.garsario.data.saf.MediaRef

data class FileInfo(val ref: MediaRef, val kbps: Int)
