/*
 * Result of a configs request: the profiles with their configs, etag, revision and whether the
 * list is complete, or NotModified.
 */
package com.elremex.tv.data

import com.elremex.tv.model.VpnProfile

sealed interface ConfigsResponse {
    data class Modified(
        val etag: String?,
        val revision: String?,
        val complete: Boolean,
        val profiles: List<VpnProfile>
    ) : ConfigsResponse

    data object NotModified : ConfigsResponse
}
