/*
 * Holds one job's settings as an immutable value that kotlinx Json can encode and decode. Every
 * field has a default, so a JSON object that leaves fields out still decodes. loudnessLufs turns
 * the preset name into a LoudnessPreset target.
 */
package com.garsario.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class JobParams(
    val bitrateKbps: Int = 32,
    val speedFactor: Float = 1.25f,
    val segmentMinutes: Int = 10,
    val silenceThresholdDb: Int = -30,
    val minSilenceSec: Float = 0.5f,
    val loudnessPreset: String = "STANDARD",
    val mergeGapSec: Float = 0f,
    val renamePrefix: String = "الحلقة",
    val pipeline: PipelineConfig = PipelineConfig(),
    val crf: Int = 23,
    val scaleHeight: Int = 0,
    val trimStart: String = "00:00:00",
    val trimEnd: String = "",
    val videoContainer: String = "mp4",
    val extractAudioFormat: String = "mp3",
    val inPlace: Boolean = false,
    val forcedRenameMap: Map<String, String> = emptyMap(),
    val jocAddNumbers: Boolean = true
) {
    // Unknown preset names fall back to -16 LUFS.
    fun loudnessLufs(): Int {
        return try {
            // valueOf needs an exact, case-sensitive name match, so "standard" also throws and
            // gives -16.
            LoudnessPreset.valueOf(loudnessPreset).lufs
        } catch (e: Throwable) {
            -16
        }
    }

    fun toJson(): String = Json.encodeToString(this)

    companion object {
        // Invalid JSON yields the default parameters.
        fun fromJson(s: String): JobParams {
            return try {
                // The default Json instance rejects unknown keys, so a payload with one extra
                // field also returns JobParams().
                Json.decodeFromString<JobParams>(s)
            } catch (e: Throwable) {
                JobParams()
            }
        }
    }
}
