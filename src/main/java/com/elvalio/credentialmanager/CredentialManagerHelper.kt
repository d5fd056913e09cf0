/*
 * Wraps the AndroidX Credential Manager API for one activity: Google ID sign-in, sign-out, saving
 * a password, and reading back a saved password or passkey. Most entry points start a coroutine
 * and report results through a callback or the log, while the suspend getters return values
 * directly. All password and passkey reads go through getSavedCredentialsResponse, which asks for
 * both kinds in one request; the typed getters then keep the result only when it is the kind they
 * want. Every call goes through the same credentialManager, which is built from the constructor's
 * activity.
 */
package com.elvalio.credentialmanager

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PasswordCredential
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class CredentialManagerHelper(val activity: AppCompatActivity) {

    val TAG = "CredentialManagerHelper"

    /**
     * Built once from the activity and shared by every request in this class.
     */
    internal val credentialManager = CredentialManager.create(activity)
    /**
     * Sent as the request JSON of the passkey option. trimIndent removes the common leading
     * whitespace before it is used.
     */
    private val dummyJson = """
    {
      "challenge": "HjBbH__fbLuzy95AGR31yEARA0EMtKlY0NrV5oy3NQw",
      "timeout": 1800000,
      "userVerification": "required",
      "rpId": "com.elvalio.credentialmanager"
    }

    """.trimIndent()

    /**
     * Passing false to setFilterByAuthorizedAccounts lets any Google account on the device be
     * offered, not only accounts that have already authorized this app. The coroutine runs in the
     * activity's lifecycleScope, so it is cancelled if the activity is destroyed. onGoogleSignIn
     * is only ever called from handleSignIn.
     */
    fun launchGoogleSignIn(webClientId : String, onGoogleSignIn : (String?)->Unit) {
        Log.d(TAG, "launchGoogleSignIn: called with webClientId: $webClientId")
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(webClientId)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()
        activity.lifecycleScope.launch {
            try {
                val result = credentialManager.getCredential(
                    activity,
                    request
                )
                handleSignIn(result,onGoogleSignIn)
            } catch (e: GetCredentialException) {
                // On failure the error is only logged and onGoogleSignIn is never called. This
                // covers a user cancelling or no credential being available.
                handleFailure(e)
            }
        }
    }

    /**
     * Launches in the scope of the activity passed as a parameter, not the class's activity field.
     * A ClearCredentialException is logged and then ignored.
     */
    fun launchSignOut(activity: AppCompatActivity) {
        Log.d(TAG, "launchSignOut: called")
        activity.lifecycleScope.launch {
            try {
                credentialManager.clearCredentialState(
                    ClearCredentialStateRequest()
                )
            } catch (e: ClearCredentialException) {
                Log.e(TAG, "launchSignOut: ${e.message}")
            }
        }

    }

    private fun handleFailure(e: GetCredentialException) {
        Log.e(TAG, "handleFailure: ${e.message}")
    }

    private fun handleSignIn(result: GetCredentialResponse, onGoogleSignIn : (String?) -> Unit) {
        val credential = result.credential
        when {
            credential is CustomCredential -> {
                // A custom credential of any other type falls through without calling the
                // callback.
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    try {
                        val googleIdTokenCredential = GoogleIdTokenCredential
                            .createFrom(credential.data)
                        val googleIdToken = googleIdTokenCredential.idToken
                        onGoogleSignIn.invoke(googleIdToken)
                    } catch (e: GoogleIdTokenParsingException) {
                        Log.e(TAG, "Received an invalid google id token response: ${e.message}")
                        // When the token data cannot be parsed, or any other exception occurs, the
                        // callback receives null. A successful parse passes the ID token string
                        // instead.
                        onGoogleSignIn.invoke(null)
                    } catch (e: Exception) {
                        Log.e(TAG, "Unexpected error: ${e.message}")
                        onGoogleSignIn.invoke(null)
                    }
                }
            }

            else -> {
                // A password or passkey response ends here, and the callback is not called.
                Log.e(TAG, "Unrecognized type of credential")
            }
        }
    }

    /**
     * The result of createCredential is discarded. Any failure is only logged, so the caller gets
     * no success or failure signal.
     */
    fun createPassword(username:String,password:String) {
        activity.lifecycleScope.launch {
            try {

                credentialManager.createCredential(
                    activity, request = CreatePasswordRequest(username, password)
                )

            } catch (e: Exception) {
                Log.e(TAG, "createPassword: ${e.message}")
            }
        }

    }


    /**
     * Returns null when the request failed or yielded another kind. For example, if the user picks
     * a passkey, this returns null.
     */
    suspend fun getSavedPasswordCredentials(): Credential? {
        val credResponse = getSavedCredentialsResponse()
        return if (credResponse?.credential is PasswordCredential)
            credResponse.credential as PasswordCredential
        else
            null
    }

    suspend fun getSavedPassKeyCredentials(): Credential? {
        val credResponse = getSavedCredentialsResponse()
        return if (credResponse?.credential is PublicKeyCredential)
            credResponse.credential as PublicKeyCredential
        else
            null
    }


    /**
     * Both options go in one request, so the user picks either a passkey or a password. Any
     * exception is logged and turned into null.
     */
    suspend fun getSavedCredentialsResponse(): GetCredentialResponse? {
        val getPublicKeyCredentialOption =
            GetPublicKeyCredentialOption(requestJson = fetchAuthJsonFromServer())
        val getPasswordOption = GetPasswordOption()
        return try {
            val getCredRequest = GetCredentialRequest(
                listOf(getPublicKeyCredentialOption, getPasswordOption)
            )
            credentialManager.getCredential(
                activity,
                getCredRequest
            )
        } catch (e: Exception) {
            Log.e(TAG, "getSavedCredentialsResponse failed: ${e.message}")
            null
        }
    }

    /**
     * Builds a display string holding the passkey response JSON, or the password username and
     * password. A custom credential, a failure, or any other type gives null.
     */
    suspend fun getSavedAllCredentials(): String? {
        val result = getSavedCredentialsResponse()
        return when {
            result?.credential is PublicKeyCredential -> {
                "Passkey: ${(result.credential as PublicKeyCredential).authenticationResponseJson}"
            }

            result?.credential is PasswordCredential -> {
                "Got Password - User:${(result.credential as PasswordCredential).id} Password: ${(result.credential as PasswordCredential).password}"
            }

            result?.credential is CustomCredential -> {
                null
            }

            else -> {
                null
            }
        }

    }

    /**
     * Runs in a new scope on the main dispatcher rather than a lifecycle scope, and calls the
     * callback on the main thread. GOOGLE always yields null without making a request.
     */
    fun getSavedCredentials(type : CredentialType, callback : (Credential?)->Unit) {
        Log.d(TAG, "getSavedCredentials: called with type: $type")
        CoroutineScope(Dispatchers.Main).launch {
            val result = when (type) {
                CredentialType.PASSWORD -> getSavedPasswordCredentials()
                CredentialType.PASSKEY -> getSavedPassKeyCredentials()
                CredentialType.GOOGLE -> null
            }
            callback(result)
        }
    }


    /**
     * Always returns the fixed JSON held in dummyJson.
     */
    private fun fetchAuthJsonFromServer(): String {
        return dummyJson
    }
}
