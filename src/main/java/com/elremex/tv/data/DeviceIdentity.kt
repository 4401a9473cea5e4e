/*
 * What this device tells the server about itself when it signs in.
 */
package com.elremex.tv.data

data class DeviceIdentity(
    val androidId: String,
    val manufacturer: String,
    val brand: String,
    val model: String,
    val osVersion: String,
    val appVersion: String
)
