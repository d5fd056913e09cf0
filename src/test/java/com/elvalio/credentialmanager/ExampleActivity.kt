/*
 * Sets an AppCompat theme before super.onCreate, which AppCompatActivity needs, then builds the
 * helper; the lateinit field stays unset until onCreate has run.
 */
package com.elvalio.credentialmanager

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The example: an app's activity that creates the helper; the tests call its jobs through it. */
class ExampleActivity : AppCompatActivity() {
    lateinit var credentialManagerHelper: CredentialManagerHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        super.onCreate(savedInstanceState)
        credentialManagerHelper = CredentialManagerHelper(this)
    }
}
