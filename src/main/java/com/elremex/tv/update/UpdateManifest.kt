/*
 * Carries a release's version name, APK address, sha256 string and byte size.
 */
package com.elremex.tv.update

internal data class UpdateManifest(
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
)
