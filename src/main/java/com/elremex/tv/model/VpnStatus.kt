/*
 * Snapshot of tunnel state and traffic counters; defaults describe an inactive, disconnected
 * tunnel with zero bytes.
 */
package com.elremex.tv.model

data class VpnStatus(
    val active: Boolean = false,
    val connected: Boolean = false,
    val tunnelName: String? = null,
    val connectedAtElapsedMillis: Long? = null,
    val rxBytes: Long = 0,
    val txBytes: Long = 0,
    val tileAdded: Boolean = false,
)
