/*
 * Models the states of the update flow. Every state except Idle, Checking and Error carries a
 * version name, and the percent in Downloading may be null.
 */
package com.elremex.tv.update

internal sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data class Downloading(val versionName: String, val percent: Int?) : UpdateState
    data class PermissionRequired(val versionName: String) : UpdateState
    data class AwaitingInstallation(val versionName: String) : UpdateState
    data class UpToDate(val versionName: String) : UpdateState
    data class Error(val message: String) : UpdateState
}
