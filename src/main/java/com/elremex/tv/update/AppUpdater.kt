/*
 * Helpers for app updates: the Android TV update endpoint, byte caps for the manifest and APK, the
 * package MIME type, version comparison, and the mapping of network exceptions to user-facing
 * text.
 */
package com.elremex.tv.update

import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Manifest cap of 64 × 1024 = 65,536 bytes.
 */
private const val MAX_MANIFEST_BYTES = 64L * 1024

private const val APK_MIME_TYPE = "application/vnd.android.package-archive"

/**
 * APK cap of 250 × 1024 × 1024 = 262,144,000 bytes.
 */
private const val MAX_APK_BYTES = 250L * 1024 * 1024

/**
 * Trailing slashes are trimmed from the base before the fixed path is appended, so the join has
 * exactly one slash.
 */
private val UPDATE_API_URL = "https://updates.example/api/mobile".trimEnd('/') + "/app-updates/android_tv"

// Compares numerically when both versions are semantic, otherwise any difference counts as newer.
private fun isNewerVersion(latest: String, current: String): Boolean {
    // If either side fails to parse, any textual difference reports newer, even when that version
    // is older.
    val latestParts = semanticVersionParts(latest) ?: return latest != current
    val currentParts = semanticVersionParts(current) ?: return latest != current
    // Parts are compared left to right. For example, 1.2.10 against 1.2.9 first differs at (10,
    // 9), so the result is true.
    val firstDifference = latestParts.zip(currentParts)
        .firstOrNull { (latestPart, currentPart) -> latestPart != currentPart }
    // No differing pair, as with equal versions, yields null and therefore false.
    return firstDifference?.let { (latestPart, currentPart) -> latestPart > currentPart } == true
}

/**
 * Accepts an optional v, three numeric parts and a suffix after - or +, which is ignored. For
 * example, v1.2.3-rc1 gives [1, 2, 3], and drop(1) removes the whole-match group.
 */
private fun semanticVersionParts(version: String): List<Int>? {
    val match = Regex(
        pattern = """^v?(\d+)\.(\d+)\.(\d+)(?:[-+].*)?$"""
    ).matchEntire(version) ?: return null
    return match.groupValues.drop(1).map(String::toInt)
}

/**
 * Timeouts and unknown hosts get fixed messages. Other exceptions use their own message, or a
 * fixed default when that message is null.
 */
private fun Exception.userMessage(): String = when (this) {
    is SocketTimeoutException -> "\u0420\u040e\u0420\u00b5\u0421\u0402\u0420\u0406\u0420\u00b5\u0421\u0402 \u0420\u0455\u0420\u00b1\u0420\u0405\u0420\u0455\u0420\u0406\u0420\u00bb\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u2116 \u0420\u0405\u0420\u00b5 \u0420\u0455\u0421\u201a\u0420\u0406\u0420\u00b5\u0421\u201a\u0420\u0451\u0420\u00bb \u0420\u0406\u0420\u0455\u0420\u0406\u0421\u0402\u0420\u00b5\u0420\u0458\u0421\u040f"
    is UnknownHostException -> "\u0420\u045c\u0420\u00b5\u0421\u201a \u0420\u0457\u0420\u0455\u0420\u0491\u0420\u0454\u0420\u00bb\u0421\u040b\u0421\u2021\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f \u0420\u0454 \u0421\u0403\u0420\u00b5\u0421\u0402\u0420\u0406\u0420\u00b5\u0421\u0402\u0421\u0453 \u0420\u0455\u0420\u00b1\u0420\u0405\u0420\u0455\u0420\u0406\u0420\u00bb\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u2116"
    else -> message ?: "\u0420\u045c\u0420\u00b5 \u0421\u0453\u0420\u0491\u0420\u00b0\u0420\u00bb\u0420\u0455\u0421\u0403\u0421\u040a \u0420\u0457\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u0451\u0421\u201a\u0421\u040a \u0420\u0455\u0420\u00b1\u0420\u0405\u0420\u0455\u0420\u0406\u0420\u00bb\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f"
}
