/*
 * One device of the account: server id, slot number, name, type, and its online state.
 */
package com.elremex.tv.data

data class ClientDevice(
    val id: Long,
    val slot: Int,
    val name: String,
    val type: String,
    val isOnline: Boolean = false,
    val lastSeenAt: String? = null
)
