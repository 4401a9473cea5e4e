/*
 * Pairs a downloaded file with the manifest it belongs to.
 */
package com.elremex.tv.update

import java.io.File

internal data class DownloadedUpdate(
    val manifest: UpdateManifest,
    val file: File,
)
