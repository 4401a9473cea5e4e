/*
 * Private JSON helpers that map absent, JSON-null or blank strings, and absent or null ints, to
 * Kotlin null.
 */
package com.elremex.tv.data

import org.json.JSONObject

private fun JSONObject.optNullableString(key: String): String? {
    return if (isNull(key)) null else optString(key).ifBlank { null }
}

private fun JSONObject.optNullableInt(key: String): Int? {
    return if (isNull(key) || !has(key)) null else optInt(key)
}
