/*
 * Outcome of one Google token poll: retry after a delay, a granted ID token, or a rejection.
 */
package com.elremex.tv.data

sealed interface GoogleTokenPollResult {
    data class Pending(val retryAfterSeconds: Long) : GoogleTokenPollResult
    data class Granted(val idToken: String) : GoogleTokenPollResult
    data class Rejected(val message: String) : GoogleTokenPollResult
}
