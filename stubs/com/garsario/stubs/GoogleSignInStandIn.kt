/*
 * Stand-in for the device's Google sign-in service behind Credential Manager, which the Robolectric host
 * lacks. Credential Manager loads it as the device's credential provider (the harness names it in the
 * app's package info under "androidx.credentials.CREDENTIAL_PROVIDER_KEY"). A sign-in request is answered
 * at once with a Google ID-token credential for [account]; the token is an unsigned JWT whose payload holds
 * the account's email and name, which the Supabase stand-in reads. Clearing the credential state succeeds.
 */
package com.garsario.stubs

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor

class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    companion object {
        /** The Google account on this stand-in device: email and display name. */
        var account: Pair<String, String> = "tester@example.com" to "Test User"
    }

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val (email, name) = account
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val payload = """{"email":"$email","name":"$name","sub":"${email.hashCode()}"}"""
        val token = listOf("""{"alg":"none"}""", payload).joinToString(".") { b64.encodeToString(it.toByteArray()) } + "."
        val credential = GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).setDisplayName(name).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException()) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}
