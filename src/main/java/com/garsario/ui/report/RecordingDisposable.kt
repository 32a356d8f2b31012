package com.garsario.ui.report

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

// Stops an active recording when the effect leaves the composition.
fun stopIfRecording(vm: ReportViewModel, isRecording: State<Boolean>): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
                    // Checked at dispose time, not at effect start, so only a recording still
                    // running when the effect leaves is stopped.
                    if (isRecording.value) vm.stopRecording()
        }
    }
