/*
 * Holds the ID token, account email and optional display name from Google sign-in.
 */
package com.garsario.core.auth

data class GoogleSignInResult(val idToken: String, val email: String, val displayName: String?)
