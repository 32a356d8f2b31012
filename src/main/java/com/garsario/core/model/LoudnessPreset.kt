/*
 * Names three loudness targets, each with an integer LUFS level.
 */
package com.garsario.core.model

enum class LoudnessPreset(val lufs: Int) { STANDARD(-16), PODCAST(-19), LOUD(-14) }
