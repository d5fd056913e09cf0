// Stand-in for the device's credential service (its password manager, its passkeys and its Google
// account), which Robolectric can't reach: a shadow of the framework CredentialManager that
// androidx calls. A run sets the device's passkeys and Google account; nothing is preset.
package com.elvalio.credentialmanager

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialOption
import androidx.credentials.GetPasswordOption
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PasswordCredential
import androidx.credentials.PublicKeyCredential
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class)
class ShadowCredentialManager {

    companion object {
        /** Saved passwords by username, the last saved last; passkey ids by rpId. */
        val passwords = LinkedHashMap<String, String>()
        val passkeys = HashMap<String, String>()
        var googleAccount: String? = null
        var signedInAccount: String? = null
        var providerAvailable = true
    }

    @Implementation
    protected fun createCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>
    ) {
        // Only a password request is handled: any other type fails this cast and throws, whereas
        // the framework CredentialManager passes any creation request to a provider. The
        // cancellation signal is ignored here and in every method of this stub.
        val password = androidx.credentials.CreateCredentialRequest.createFrom(
            request.type, request.credentialData, request.candidateQueryData, request.isSystemProviderRequired
        ) as CreatePasswordRequest
        passwords.remove(password.id)
        passwords[password.id] = password.password
        executor.execute { callback.onResult(CreateCredentialResponse(Bundle())) }
    }

    /** The options' order stands for the user's pick: the first the device holds answers. */
    @Implementation
    protected fun getCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        // No picker is shown, and any option that is neither a password nor a public key option is
        // treated as a Google ID request, unlike the framework, which shows the user the matching
        // credentials from its providers.
        val credential = request.credentialOptions.firstNotNullOfOrNull { option ->
            val data = option.credentialRetrievalData
            when (val jetpackOption = CredentialOption.createFrom(
                option.type, data, option.candidateQueryData, option.isSystemProviderRequired, option.allowedProviders
            )) {
                is GetPasswordOption -> passwords.entries.lastOrNull()?.let { PasswordCredential(it.key, it.value) }
                is GetPublicKeyCredentialOption -> {
                    val json = JSONObject(jetpackOption.requestJson)
                    passkeys[json.getString("rpId")]?.let {
                        PublicKeyCredential(JSONObject().put("id", it).put("challenge", json.getString("challenge")).toString())
                    }
                }
                else -> googleAccount?.let {
                    signedInAccount = it
                    GoogleIdTokenCredential.Builder().setId(it)
                        .setIdToken("${GetGoogleIdOption.createFrom(data).serverClientId}:$it").build()
                }
            }
        }
        executor.execute {
            if (credential == null) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential"))
            } else {
                callback.onResult(GetCredentialResponse(Credential(credential.type, credential.data)))
            }
        }
    }

    @Implementation
    protected fun clearCredentialState(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: OutcomeReceiver<Void?, ClearCredentialStateException>
    ) {
        if (!providerAvailable) return executor.execute {
            callback.onError(ClearCredentialStateException(ClearCredentialStateException.TYPE_UNKNOWN, "No provider"))
        }
        signedInAccount = null
        executor.execute { callback.onResult(null) }
    }
}
