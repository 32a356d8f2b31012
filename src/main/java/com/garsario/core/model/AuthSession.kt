package com.garsario.core.model

import kotlinx.serialization.Serializable

/** Signed-in user session, stored as JSON by SettingsStore. */
@Serializable
data class AuthSession(val accessToken: String, val email: String, val displayName: String)
