/*
 * JSON helpers for the API client and the secure stores of this package that turn absent, JSON-null
 * or blank strings, and absent or null ints, into Kotlin null.
 */
package com.elremex.tv.data

import org.json.JSONObject

internal fun JSONObject.optNullableString(key: String): String? {
    return if (isNull(key)) null else optString(key).ifBlank { null }
}

internal fun JSONObject.optNullableInt(key: String): Int? {
    return if (has(key) && !isNull(key)) optInt(key) else null
}
