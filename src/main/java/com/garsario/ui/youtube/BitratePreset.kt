/*
 * Pairs a bitrate in kilobits per second with its display label.
 */
package com.garsario.ui.youtube

internal data class BitratePreset(val kbps: Int, val label: String)
