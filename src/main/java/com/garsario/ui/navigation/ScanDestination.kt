package com.garsario.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsario.ui.scan.ScanScreen

/** The scan screen. Opens the job list or a job's log, popping back to "home". */
internal class ScanDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Both callbacks pop everything above "home" but keep "home" itself, since inclusive
        // defaults to false, so back from jobs or a log returns home.
        ScanScreen(
            onOpenJobs = {
                nav.navigate("jobs") { popUpTo("home") { inclusive = false } }
            },
            onOpenLog = { jobId ->
                nav.navigate(Routes.log(jobId)) { popUpTo("home") }
            },
        )
    }
}
