/*
 * Shows OperationScreen for the Operation named by the op argument, and wires its back and
 * open-log callbacks.
 */
package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsario.core.model.Operation
import com.garsario.ui.operation.OperationScreen

class OperationComposable(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val opName = entry.arguments!!.getString("op")!!
        // valueOf throws IllegalArgumentException for a name that matches no Operation constant.
        val op = Operation.valueOf(opName)
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        val onOpenLog = remember(nav) {
            { jobId: Long -> nav.navigate(Routes.log(jobId)) { popUpTo("home") }; Unit }
        }
        OperationScreen(op = op, onBack = onBack, onOpenLog = onOpenLog)
    }
}
