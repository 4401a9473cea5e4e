/*
 * Private JSON helpers that turn absent, JSON-null or blank strings, and absent or null ints, into
 * Kotlin null.
 */
package com.elremex.tv.data

import org.json.JSONObject

private fun JSONObject.optNullableString(key: String): String? {
    return if (isNull(key)) null else optString(key).ifBlank { null }
}

private fun JSONObject.optNullableInt(key: String): Int? {
    return if (has(key) && !isNull(key)) optInt(key) else null
}
