/*
 * Persists server-sync state in the private preferences file "tuno_server_sync": device identity,
 * account key, ETags, config revision, poll interval and traffic counters. Each property reads
 * straight from SharedPreferences and writes with apply(), which is asynchronous, so there is no
 * in-memory cache and values survive restarts. Setting deviceId or a nullable string to null
 * removes its key rather than storing anything, so a getter returns null exactly when the key is
 * absent. Numeric values are clamped on both write and read, so out-of-range stored values still
 * come back in range.
 */
package com.elremex.tv.data

import android.content.Context
import android.content.SharedPreferences

class SyncMetadataStore(context: Context) {
    private val preferences = context.getSharedPreferences("tuno_server_sync", Context.MODE_PRIVATE)

    /**
     * The contains check is needed because getLong needs a default: a stored 0 returns 0, and only
     * an absent key returns null.
     */
    var deviceId: Long?
        get() = if (preferences.contains(KEY_DEVICE_ID)) preferences.getLong(KEY_DEVICE_ID, 0L) else null
        set(value) {
            if (value == null) preferences.edit().remove(KEY_DEVICE_ID).apply()
            else preferences.edit().putLong(KEY_DEVICE_ID, value).apply()
        }

    /**
     * Defaults to 0 when unset, so an unset slot reads the same as slot 0.
     */
    var deviceSlot: Int
        get() = preferences.getInt(KEY_DEVICE_SLOT, 0)
        set(value) = preferences.edit().putInt(KEY_DEVICE_SLOT, value).apply()

    var deviceName: String?
        get() = preferences.getString(KEY_DEVICE_NAME, null)
        set(value) = preferences.edit().putNullableString(KEY_DEVICE_NAME, value).apply()

    var deviceType: String?
        get() = preferences.getString(KEY_DEVICE_TYPE, null)
        set(value) = preferences.edit().putNullableString(KEY_DEVICE_TYPE, value).apply()

    var accountKey: String?
        get() = preferences.getString(KEY_ACCOUNT, null)
        set(value) = preferences.edit().putNullableString(KEY_ACCOUNT, value).apply()

    var poolEtag: String?
        get() = preferences.getString(KEY_POOL_ETAG, null)
        set(value) = preferences.edit().putNullableString(KEY_POOL_ETAG, value).apply()

    var configsEtag: String?
        get() = preferences.getString(KEY_CONFIGS_ETAG, null)
        set(value) = preferences.edit().putNullableString(KEY_CONFIGS_ETAG, value).apply()

    var configRevision: String?
        get() = preferences.getString(KEY_CONFIG_REVISION, null)
        set(value) = preferences.edit().putNullableString(KEY_CONFIG_REVISION, value).apply()

    /**
     * Defaults to 300 seconds with a floor of 10: setting 3 stores 10, and a stored 5 reads as 10.
     */
    var pollAfterSeconds: Long
        get() = preferences.getLong(KEY_POLL_AFTER, 300L).coerceAtLeast(10L)
        set(value) = preferences.edit().putLong(KEY_POLL_AFTER, value.coerceAtLeast(10L)).apply()

    /**
     * Defaults to 0 when never set; negative values are stored and read as 0.
     */
    var lastLocationsSyncAtMillis: Long
        get() = preferences.getLong(KEY_LAST_LOCATIONS_SYNC, 0L).coerceAtLeast(0L)
        set(value) = preferences.edit().putLong(KEY_LAST_LOCATIONS_SYNC, value.coerceAtLeast(0L)).apply()

    var serverDeviceTrafficBytes: Long
        get() = preferences.getLong(KEY_SERVER_DEVICE_TRAFFIC, 0L).coerceAtLeast(0L)
        set(value) = preferences.edit().putLong(KEY_SERVER_DEVICE_TRAFFIC, value.coerceAtLeast(0L)).apply()

    /**
     * Paired with serverDeviceTrafficBytes; clearDeviceTraffic removes both keys in one edit, so
     * they reset together.
     */
    var localTrafficAtServerSync: Long
        get() = preferences.getLong(KEY_LOCAL_TRAFFIC_CHECKPOINT, 0L).coerceAtLeast(0L)
        set(value) = preferences.edit().putLong(KEY_LOCAL_TRAFFIC_CHECKPOINT, value.coerceAtLeast(0L)).apply()

    /**
     * Removes only the two traffic keys; identity, account, ETags and poll interval stay.
     */
    fun clearDeviceTraffic() {
        preferences.edit()
            .remove(KEY_SERVER_DEVICE_TRAFFIC)
            .remove(KEY_LOCAL_TRAFFIC_CHECKPOINT)
            .apply()
    }

    /**
     * Wipes every key in this file, so deviceId and the strings read null, deviceSlot 0, and
     * pollAfterSeconds falls back to 300.
     */
    fun clearSessionMetadata() {
        preferences.edit().clear().apply()
    }

    /**
     * Lets the nullable setters remove the key on null, so the getters' null defaults apply
     * afterwards.
     */
    private fun SharedPreferences.Editor.putNullableString(
        key: String,
        value: String?
    ): SharedPreferences.Editor {
        return if (value == null) remove(key) else putString(key, value)
    }

    companion object {
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_DEVICE_SLOT = "device_slot"
        private const val KEY_DEVICE_NAME = "device_name"
        private const val KEY_DEVICE_TYPE = "device_type"
        private const val KEY_ACCOUNT = "account_key"
        private const val KEY_POOL_ETAG = "pool_etag"
        private const val KEY_CONFIGS_ETAG = "configs_etag"
        private const val KEY_CONFIG_REVISION = "config_revision"
        private const val KEY_POLL_AFTER = "poll_after_seconds"
        private const val KEY_LAST_LOCATIONS_SYNC = "last_locations_sync_at_millis"
        private const val KEY_SERVER_DEVICE_TRAFFIC = "server_device_traffic_bytes"
        private const val KEY_LOCAL_TRAFFIC_CHECKPOINT = "local_traffic_at_server_sync"
    }
}
