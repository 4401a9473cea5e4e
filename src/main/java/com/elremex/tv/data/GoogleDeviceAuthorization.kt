/*
 * One started sign-in: token, user code, link, deadline and polling interval.
 */
package com.elremex.tv.data

data class GoogleDeviceAuthorization(
    val sessionToken: String,
    val userCode: String,
    val verificationUrl: String,
    val expiresAtMillis: Long,
    val intervalSeconds: Long
)
