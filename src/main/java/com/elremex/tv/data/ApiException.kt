/*
 * An HTTP error from the backend: its status code, the message to show, and the server's
 * Retry-After hint in seconds when it sent one.
 */
package com.elremex.tv.data

open class ApiException(
    val statusCode: Int,
    override val message: String,
    val retryAfterSeconds: Long? = null
) : Exception(message)
