package com.garsario.core.model

import kotlinx.serialization.Serializable

/** The signed-in user's session, kept by SettingsStore as JSON. */
@Serializable
data class AuthSession(
    val accessToken: String = "",
    val email: String = "",
    val displayName: String = "",
)
