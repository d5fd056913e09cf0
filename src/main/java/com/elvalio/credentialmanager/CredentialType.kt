/*
 * Defines three fixed enum constants, each naming a kind of credential.
 */
package com.elvalio.credentialmanager

enum class CredentialType {
    PASSKEY,
    PASSWORD,
    GOOGLE
}
