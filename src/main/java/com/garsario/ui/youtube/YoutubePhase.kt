/*
 * Phases of the YouTube UI state: input, loading, result, error.
 */
package com.garsario.ui.youtube

enum class YoutubePhase { INPUT, LOADING, RESULT, ERROR }
