/*
 * Runs CredentialManagerHelper inside a real activity under Robolectric, with the credential
 * service replaced by ShadowCredentialManager, whose shared companion state stands for the device.
 * Each test seeds that state, calls one helper method and checks the returned value or what a
 * callback got. Calls that answer through a callback need idle() before the assertions.
 */
package com.elvalio.credentialmanager

import android.os.Looper.getMainLooper
import androidx.credentials.Credential
import androidx.credentials.PasswordCredential
import androidx.credentials.PublicKeyCredential
import com.elvalio.credentialmanager.ShadowCredentialManager.Companion as device
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CredentialManagerHelperTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity; setup() runs
     * onCreate, which creates the helper.
     */
    private val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    private val helper = activity.credentialManagerHelper
    /**
     * The stub copies the request's challenge into its reply, so this string fixes the challenge
     * the helper must send.
     */
    private val passkeyResponse = """Passkey: {"id":"key1","challenge":"HjBbH__fbLuzy95AGR31yEARA0EMtKlY0NrV5oy3NQw"}"""

    /**
     * The stub's companion state is shared by all tests, so it is reset before each one.
     */
    @Before
    fun emptyDevice() {
        device.passwords.clear()
        device.passkeys.clear()
        device.googleAccount = null
        device.providerAvailable = true
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
    }

    /**
     * Runs the work queued on the main looper, so posted callbacks have finished before the
     * assertions.
     */
    private fun idle() = shadowOf(getMainLooper()).idle()

    private fun fetchByType(type: CredentialType): Credential? {
        // Starts non-null so that a callback given null can be told apart from one that never ran,
        // which leaves this placeholder.
        var result: Credential? = PasswordCredential("not called", "x")
        helper.getSavedCredentials(type) { result = it }
        idle()
        return result
    }

    @Test
    fun createPasswordSavesIt() {
        helper.createPassword("ann", "pw1")
        // The second save for the same user replaces the first.
        helper.createPassword("ann", "pw2")
        idle()
        assertEquals(mapOf("ann" to "pw2"), device.passwords)
    }

    @Test
    fun getSavedPasswordCredentials() = runBlocking {
        device.passwords["ann"] = "pw"
        assertEquals("pw", (helper.getSavedPasswordCredentials() as PasswordCredential).password)
    }

    @Test
    fun getSavedPassKeyCredentialsCarriesTheChallenge() = runBlocking {
        // The stub looks passkeys up by the rpId in the helper's request.
        device.passkeys["com.elvalio.credentialmanager"] = "key1"
        val credential = helper.getSavedPassKeyCredentials() as PublicKeyCredential
        assertEquals(passkeyResponse, "Passkey: " + credential.authenticationResponseJson)
    }

    @Test
    fun getSavedCredentialsResponse() = runBlocking {
        device.passwords["ann"] = "pw"
        assertEquals("ann", (helper.getSavedCredentialsResponse()!!.credential as PasswordCredential).id)
    }

    @Test
    fun getSavedAllCredentialsDescribesEachKind() = runBlocking {
        device.passwords["ann"] = "pw"
        assertEquals("Got Password - User:ann Password: pw", helper.getSavedAllCredentials())
        // Once a passkey is held the answer switches to it, so the helper must list the passkey
        // option first.
        device.passkeys["com.elvalio.credentialmanager"] = "key1"
        assertEquals(passkeyResponse, helper.getSavedAllCredentials())
    }

    @Test
    fun getSavedCredentialsCallsBack() {
        device.passwords["ann"] = "pw"
        assertEquals("ann", (fetchByType(CredentialType.PASSWORD) as PasswordCredential).id)
    }

    @Test
    fun launchGoogleSignInGivesTheToken() {
        device.googleAccount = "ann@example.com"
        var token: String? = null
        helper.launchGoogleSignIn("web-client") { token = it }
        idle()
        assertEquals("web-client:ann@example.com", token)
    }

    @Test
    fun launchSignOutClearsTheState() {
        device.signedInAccount = "ann@example.com"
        helper.launchSignOut(activity)
        idle()
        assertNull(device.signedInAccount)
        // From here the stub reports an error; the test has no assertion, so it passes as long as
        // that error does not surface as an exception.
        device.providerAvailable = false
        helper.launchSignOut(activity)
        idle()
    }

    @Test
    fun emptyPasswordIsNotSaved() {
        // The stub would store an empty password, so the helper must not send the request.
        helper.createPassword("ann", "")
        idle()
        assertTrue(device.passwords.isEmpty())
    }

    @Test
    fun withNothingSavedEveryFetchGivesNull() = runBlocking {
        assertNull(helper.getSavedPasswordCredentials())
        assertNull(helper.getSavedPassKeyCredentials())
        assertNull(helper.getSavedCredentialsResponse())
        assertNull(helper.getSavedAllCredentials())
        assertNull(fetchByType(CredentialType.PASSKEY))
    }

    @Test
    fun aHeldPasskeyIsPickedOverThePassword() = runBlocking {
        device.passwords["ann"] = "pw"
        device.passkeys["com.elvalio.credentialmanager"] = "key1"
        // The stub answers with the passkey, which is listed first, and the helper gives null for
        // anything that is not a password.
        assertNull(helper.getSavedPasswordCredentials())
    }

    @Test
    fun googleTypeGivesNull() {
        device.passwords["ann"] = "pw"
        assertNull(fetchByType(CredentialType.GOOGLE))
    }

    @Test
    fun googleSignInWithNoAccountNeverCallsBack() {
        var called = false
        // The stub reports no credential, and the helper then skips the callback.
        helper.launchGoogleSignIn("web-client") { called = true }
        idle()
        assertEquals(false, called)
    }
}
