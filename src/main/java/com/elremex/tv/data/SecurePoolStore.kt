/*
 * Keeps the VPN profile list as one encrypted JSON array in a file under noBackupFilesDir, which
 * automatic backup skips. save turns each profile into a JSON object, encrypts the whole array
 * with the shared keystore key and writes it through AtomicFile; load reverses this. Any read
 * failure yields an empty list rather than an error, and clear deletes the file.
 */
package com.elremex.tv.data

import android.content.Context
import android.util.AtomicFile
import com.elremex.tv.model.VpnProfile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class SecurePoolStore(context: Context) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "server_pool.enc"))
    private val crypto = KeystoreCrypto()

    fun save(profiles: List<VpnProfile>) {
        val array = JSONArray()
        profiles.forEach { profile ->
            array.put(
                JSONObject()
                    .put("id", profile.id)
                    .put("tunnel_name", profile.tunnelName)
                    .put("country", profile.country)
                    .put("city", profile.city)
                    .put("flag", profile.flag)
                    .put("country_code", profile.countryCode)
                    .put("peer_id", profile.peerId)
                    .put("availability", profile.availability)
                    .put("config_status", profile.configStatus)
                    .put("config_updated_at", profile.configUpdatedAt)
                    .put("config", profile.config)
                    .put("channel_level", profile.channelLevel)
                    .put("is_favorite", profile.isFavorite)
            )
        }
        // AtomicFile writes to a separate file and only replaces the stored one on finishWrite, so
        // a crash partway through keeps the previous pool.
        val stream = file.startWrite()
        try {
            stream.write(crypto.encrypt(array.toString()).toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (error: Throwable) {
            // failWrite discards the partial file, and the error is rethrown so callers know the
            // save did not happen.
            file.failWrite(stream)
            throw error
        }
    }

    fun load(): List<VpnProfile> {
        if (!file.baseFile.exists()) return emptyList()
        // A wrong key, a tampered or corrupt payload, or an entry missing id or tunnel_name all
        // end here as an empty list, and the file stays in place.
        return runCatching {
            val encrypted = file.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
            val array = JSONArray(crypto.decrypt(encrypted))
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(
                        VpnProfile(
                            id = item.getString("id"),
                            tunnelName = item.getString("tunnel_name"),
                            country = item.optString("country"),
                            city = item.optString("city"),
                            flag = item.optString("flag"),
                            countryCode = item.optString("country_code"),
                            peerId = item.optLong("peer_id"),
                            availability = item.optString("availability"),
                            configStatus = item.optString("config_status"),
                            configUpdatedAt = item.optNullableString("config_updated_at"),
                            config = item.optNullableString("config"),
                            channelLevel = item.optNullableInt("channel_level"),
                            isFavorite = item.optBoolean("is_favorite", false)
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun clear() {
        file.delete()
    }
}
