/*
 * Describes one server location and its tunnel config; readiness and status text derive from
 * availability, configStatus and config.
 */
package com.elremex.tv.model

data class VpnProfile(
    val id: String,
    val tunnelName: String,
    val country: String,
    val city: String,
    val flag: String,
    val countryCode: String,
    val peerId: Long,
    val availability: String,
    val configStatus: String,
    val configUpdatedAt: String?,
    val config: String?,
    val channelLevel: Int? = null,
    val isFavorite: Boolean = false,
)
