package com.garsario.core.remote

/**
 * Remote app configuration for the promo banner and the interstitial ad. By default
 * both the banner and the ad are disabled.
 *
 * @param adConfig JSON configuration for the interstitial; empty by default.
 */
data class AppRemoteConfig(
    val bannerEnabled: Boolean = false,
    val bannerText: String = "",
    val bannerImageUrl: String = "",
    val bannerLinkUrl: String = "",
    val adEnabled: Boolean = false,
    val adSeconds: Int = 5,
    val adFrequency: Int = 0,
    val adImageUrl: String = "",
    val adLinkUrl: String = "",
    val adFullscreen: Boolean = true,
    val adConfig: String = "",
)
