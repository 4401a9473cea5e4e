/*
 * Immutable traffic snapshot: received, sent and total bytes, plus per-Long-key byte counts.
 */
package com.elremex.tv.data

data class TrafficData(
    val rxBytes: Long,
    val txBytes: Long,
    val totalBytes: Long,
    val deviceBytes: Map<Long, Long> = emptyMap()
)
