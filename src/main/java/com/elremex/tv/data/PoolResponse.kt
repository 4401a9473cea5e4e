/*
 * Result of a pool request: new profiles with etag, poll delay and subscription state, or
 * NotModified.
 */
package com.elremex.tv.data

import com.elremex.tv.model.VpnProfile

sealed interface PoolResponse {
    data class Modified(
        val etag: String?,
        val pollAfterSeconds: Long,
        val configRevision: String?,
        val subscriptionUsable: Boolean,
        val subscriptionExpiresAt: String?,
        val profiles: List<VpnProfile>
    ) : PoolResponse

    data object NotModified : PoolResponse
}
