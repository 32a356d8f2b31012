/*
 * Shows a small spinner while the user's ads are loading and a refresh icon otherwise.
 */
package com.garsario.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RefreshOrProgress(
    myAdsLoading: State<Boolean>,
) {
    // The by delegate reads the State during composition, so each change of the loading flag
    // recomposes this function.
    val _myAdsLoading by myAdsLoading
    if (_myAdsLoading) {
        CircularProgressIndicator(
            Modifier.size(18.dp), strokeWidth = 2.dp
        )
    } else {
        // The spinner is 18dp against this 20dp icon, and only the icon has a content description.
        Icon(Icons.Default.Refresh, "تحديث", Modifier.size(20.dp))
    }

}
