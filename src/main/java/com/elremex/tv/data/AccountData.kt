/*
 * The account as the server reports it: email, status, subscription expiry and devices.
 */
package com.elremex.tv.data

data class AccountData(
    val email: String,
    val status: String,
    val expiresAt: String?,
    val devices: List<ClientDevice>
)
