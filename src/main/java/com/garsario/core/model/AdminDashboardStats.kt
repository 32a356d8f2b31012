/*
 * Read-only dashboard snapshot: overall Int totals, ad totals, a list of per-ad rows, and
 * string/count pairs grouped by country, device and op.
 */
package com.garsario.core.model

data class AdminDashboardStats(
    val installs: Int,
    val opens: Int,
    val ops: Int,
    val active7d: Int,
    val adShown: Int,
    val adViewed: Int,
    val adClicked: Int,
    val perAd: List<AdminAdStatRow>,
    val byCountry: List<Pair<String, Int>>,
    val byDevice: List<Pair<String, Int>>,
    val byOp: List<Pair<String, Int>>,
)
