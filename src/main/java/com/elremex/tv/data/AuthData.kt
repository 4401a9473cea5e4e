/*
 * Result of a sign-in: the new session, the device it registered, and the account's id.
 */
package com.elremex.tv.data

data class AuthData(
    val session: AuthSession,
    val device: ClientDevice,
    val clientId: String
)
