/*
 * One installed app: label, PNG icon bytes, VPN-exclusion and selection flags.
 */
package com.elremex.tv.model

data class InstalledApplication(
    val packageName: String,
    val label: String,
    val iconPng: ByteArray,
    val blockedFromVpn: Boolean,
    val selected: Boolean,
)
