/*
 * One signed-in session: the bearer token and its expiry, the account's email and status, the
 * subscription's expiry and usability, and how the user signed in ("email" or "google").
 */
package com.elremex.tv.data

data class AuthSession(
    val accessToken: String,
    val tokenExpiresAt: String?,
    val email: String,
    val clientStatus: String,
    val subscriptionExpiresAt: String?,
    val subscriptionUsable: Boolean = false,
    val authMode: String
)
