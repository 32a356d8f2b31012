/*
 * Signs a user in with Google through Credential Manager and clears its stored credential state on
 * sign-out. signIn requests a Sign-In-With-Google credential for the given context and maps the
 * returned ID token fields into a GoogleSignInResult.
 */
package com.garsario.core.auth

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Thin wrapper over Credential Manager's Sign-In-With-Google. Needs the Google Web
 * OAuth client ID.
 */
class GoogleAuthClient {

    suspend fun signIn(activityContext: Context): GoogleSignInResult {
        val option = GetSignInWithGoogleOption.Builder("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val manager = CredentialManager.create(activityContext)
        // getCredential suspends until the user picks an account, and takes the same context so
        // its picker can be shown.
        val response = manager.getCredential(activityContext, request)
        val cred = GoogleIdTokenCredential.createFrom(response.credential.data)
        // The credential's id fills the email field.
        return GoogleSignInResult(cred.idToken, cred.id, cred.displayName)
    }

    suspend fun signOut(activityContext: Context) {
        CredentialManager.create(activityContext).clearCredentialState(ClearCredentialStateRequest())
    }
}
