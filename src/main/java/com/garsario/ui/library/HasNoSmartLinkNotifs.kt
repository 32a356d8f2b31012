/*
 * Returns true when no task carries the smart-link notification id.
 */
package com.garsario.ui.library

import com.garsario.AppGraph

private suspend fun List<AppGraph.BackgroundTask>.hasNoSmartLinkNotifs(): Boolean = this.none { it.notifId == AppGraph.BackgroundNotifIds.SMART_LINK }
