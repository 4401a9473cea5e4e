/*
 * Wraps a JSON-over-HTTPS API for a TV VPN client. Each public call builds a path and an optional
 * JSON body and hands them to request, which sets headers, reads the reply and turns error
 * statuses into exceptions. The parse helpers then map the JSON into auth, account, device,
 * subscription, traffic and server-profile data. The client keeps no session state: callers pass
 * the bearer token from the auth result into each later call. They also pass back the ETag from an
 * earlier pool or configs result, so that a 304 comes back as NotModified.
 */
package com.elremex.tv.data

import com.elremex.tv.model.VpnProfile
import com.elremex.tv.model.isReady
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class TunoApiClient(
    baseUrl: String,
    private val connectionFactory: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {
    private val baseUrl: String

    init {
        val normalized = baseUrl.trimEnd('/')
        // The URL constructor throws for an unparseable string before require runs, and any scheme
        // other than https fails with IllegalArgumentException, so a bearer token is never sent
        // over plain http.
        require(URL(normalized).protocol == "https") { "API требует HTTPS" }
        this.baseUrl = normalized
    }

    // The literal "google" passed to parseAuth ends up as the session's authMode.
    fun google(idToken: String, identity: DeviceIdentity): AuthData =
        parseAuth(request("POST", "/client/auth/google", body = devicePayload(identity).put("id_token", idToken)).body, "google")

    // Only the email is trimmed; the password is sent exactly as given.
    fun login(email: String, password: String, identity: DeviceIdentity): AuthData =
        parseAuth(
            request("POST", "/client/auth/login", body = devicePayload(identity)
                .put("email", email.trim()).put("password", password).put("client_type", "android")).body,
            "email",
        )

    // getJSONObject, getString and getLong throw JSONException when client, device, access_token,
    // status or the device id is missing, while optional fields become null, "" or 0. The id goes
    // through get().toString(), so both a numeric and a string id become text.
    internal fun parseAuth(body: String, authMode: String): AuthData {
        val root = JSONObject(body)
        val client = root.getJSONObject("client")
        val device = root.getJSONObject("device")
        val session = AuthSession(
            accessToken = root.getString("access_token"),
            tokenExpiresAt = root.optNullableString("expires_at"),
            email = client.optNullableString("email").orEmpty(),
            clientStatus = client.getString("status"),
            subscriptionExpiresAt = client.optNullableString("expires_at"),
            authMode = authMode,
        )
        return AuthData(
            session = session,
            device = ClientDevice(device.getLong("id"), device.optInt("slot"), device.optString("name"), device.optString("type")),
            clientId = client.get("id").toString(),
        )
    }

    // androidId is sent in full, while the other free-text fields are cut to 100, 150 or 50
    // characters; platform and os are fixed values.
    private fun devicePayload(identity: DeviceIdentity): JSONObject = JSONObject()
        .put("android_id", identity.androidId).put("manufacturer", identity.manufacturer.take(100))
        .put("brand", identity.brand.take(100)).put("platform", "android_tv").put("model", identity.model.take(150))
        .put("os", "Android").put("os_version", identity.osVersion.take(50)).put("app_version", identity.appVersion.take(50))

    // An email is required here, and the device list is always left empty.
    fun account(token: String): AccountData {
        val root = JSONObject(request("GET", "/client/me", token = token).body)
        val client = root.getJSONObject("client")
        return AccountData(client.getString("email"), client.getString("status"), client.optNullableString("expires_at"), emptyList())
    }

    // A missing slot becomes 0 and a missing is_online becomes false.
    fun devices(token: String): List<ClientDevice> {
        val array = JSONObject(request("GET", "/client/devices", token = token).body).getJSONArray("devices")
        return buildList { repeat(array.length()) { index ->
            val item = array.getJSONObject(index)
            add(ClientDevice(item.getLong("id"), item.optInt("slot"), item.optString("name"), item.optString("type"), item.optBoolean("is_online", false), item.optNullableString("last_seen_at")))
        } }
    }

    // plan is optional, so without it both the plan name and the device limit are null; usable
    // defaults to false.
    fun subscription(token: String): SubscriptionData {
        val subscription = JSONObject(request("GET", "/client/subscription", token = token).body).getJSONObject("subscription")
        val plan = subscription.optJSONObject("plan")
        return SubscriptionData(subscription.getString("status"), subscription.optBoolean("usable", false), subscription.optNullableString("starts_at"), subscription.optNullableString("expires_at"), subscription.optNullableInt("days_remaining"), plan?.optNullableString("name"), plan?.optNullableInt("device_limit"))
    }

    fun traffic(token: String, period: String = "30d"): TrafficData {
        val traffic = JSONObject(request("GET", "/client/traffic?period=$period", token = token).body).getJSONObject("traffic")
        // Maps each device_id to its total_bytes; a repeated device_id keeps the last entry, and a
        // missing array gives an empty map.
        val byDevice = traffic.optJSONArray("devices")?.let { values ->
            buildMap {
                repeat(values.length()) { index ->
                    val item = values.getJSONObject(index)
                    put(item.getLong("device_id"), item.optLong("total_bytes"))
                }
            }
        } ?: emptyMap()
        return TrafficData(traffic.optLong("rx_bytes"), traffic.optLong("tx_bytes"), traffic.optLong("total_bytes"), byDevice)
    }

    // On 304 the body is not parsed at all; otherwise the ETag header from this reply is carried
    // in the result for the next call.
    fun serverPool(token: String, deviceId: Long, etag: String?): PoolResponse {
        val response = request("GET", "/client/devices/$deviceId/server-pool", token = token, etag = etag)
        if (response.statusCode == 304) return PoolResponse.NotModified
        return parseServerPool(response.body, response.etag)
    }

    // Flattens every country's servers into one list. A server is kept only when both availability
    // and config_status equal "active".
    internal fun parseServerPool(body: String, etag: String?): PoolResponse.Modified {
        val root = JSONObject(body)
        val subscription = root.getJSONObject("subscription")
        val profiles = buildList {
            val countries = root.getJSONArray("countries")
            repeat(countries.length()) { countryIndex ->
                val servers = countries.getJSONObject(countryIndex).getJSONArray("servers")
                repeat(servers.length()) { serverIndex ->
                    val item = servers.getJSONObject(serverIndex)
                    // No override is given here, so each server object must carry its own peer_id,
                    // and config stays null.
                    val profile = item.toProfile(config = null)
                    if (profile.availability == "active" && profile.configStatus == "active") add(profile)
                }
            }
        }
        // poll_after_seconds falls back to 300 when absent.
        return PoolResponse.Modified(etag, root.optLong("poll_after_seconds", 300), root.optNullableString("config_revision"),
            subscription.optBoolean("usable", false), subscription.optNullableString("expires_at"), profiles)
    }

    // Follows the same ETag and 304 flow as serverPool, against the configs endpoint.
    fun serverConfigs(token: String, deviceId: Long, etag: String?): ConfigsResponse {
        val response = request("GET", "/client/devices/$deviceId/server-pool/configs", token = token, etag = etag)
        if (response.statusCode == 304) return ConfigsResponse.NotModified
        return parseServerConfigs(response.body, response.etag)
    }

    internal fun parseServerConfigs(body: String, etag: String?): ConfigsResponse.Modified {
        val root = JSONObject(body)
        val configs = root.getJSONArray("configs")
        val profiles = buildList {
            repeat(configs.length()) { index ->
                val item = configs.getJSONObject(index)
                // The item's status and peer_id override the server object's own values before the
                // isReady filter runs.
                val profile = item.getJSONObject("server").toProfile(item.optNullableString("config"), item.optString("status"), item.getLong("peer_id"))
                if (profile.isReady) add(profile)
            }
        }
        // complete defaults to false when the field is absent.
        return ConfigsResponse.Modified(etag, root.optNullableString("revision"), root.optBoolean("complete", false), profiles)
    }

    // Sends "{}" as the body; the reply text is ignored, but error statuses still throw.
    fun logout(token: String) {
        request("POST", "/client/auth/logout", token = token, body = JSONObject())
    }

    private fun request(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null,
        etag: String? = null,
    ): HttpResponse {
        val connection = connectionFactory(URL(baseUrl + path))
        connection.requestMethod = method
        // Connect and read timeouts are 15 s and 25 s. Because redirects are not followed, any 3xx
        // other than 304 ends in ApiException.
        connection.connectTimeout = 15_000
        connection.readTimeout = 25_000
        connection.useCaches = false
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        etag?.let { connection.setRequestProperty("If-None-Match", it) }
        // Output is enabled only when there is a body, so GET calls never open an output stream.
        connection.doOutput = body != null
        try {
            body?.let { connection.outputStream.use { output -> output.write(it.toString().toByteArray(Charsets.UTF_8)) } }
            val statusCode = connection.responseCode
            // A 304 carries no body. A 2xx is read from inputStream and any other status from
            // errorStream, and a null stream gives "".
            val text = if (statusCode == 304) "" else {
                val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
                stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }
            // 401 is checked before the general error branch, so it raises UnauthorizedException
            // rather than ApiException.
            if (statusCode == 401) throw UnauthorizedException(errorMessage(text, "Сессия истекла. Войдите снова."))
            if (statusCode !in 200..299 && statusCode != 304) {
                throw ApiException(
                    statusCode,
                    errorMessage(
                        text,
                        when (statusCode) {
                            403 -> "Доступ к этому действию запрещён"
                            429 -> "Слишком много запросов. Повторите позже."
                            503 -> "Сервис временно недоступен. Повторите позже."
                            else -> "Сервер вернул ошибку $statusCode"
                        },
                    ),
                    connection.getHeaderField("Retry-After")?.toLongOrNull()?.coerceIn(1, 3_600),
                )
            }
            return HttpResponse(statusCode, text, connection.getHeaderField("ETag"))
        } finally {
            // Runs on success and on every thrown exception alike.
            connection.disconnect()
        }
    }

    // Prefers a non-blank "message", then the first string under the first key of "errors". A body
    // that is not JSON, such as the empty 304 text, throws inside runCatching and yields the
    // fallback.
    private fun errorMessage(body: String, fallback: String): String = runCatching {
        val root = JSONObject(body)
        root.optString("message").takeIf { it.isNotBlank() }
            ?: root.optJSONObject("errors")?.keys()?.asSequence()?.firstOrNull()?.let {
                root.getJSONObject("errors").optJSONArray(it)?.optString(0)
            }
            ?: fallback
    }.getOrDefault(fallback)

    // tunnelName is "srv" followed by the peer id, so peer 42 gives "srv42". configUpdatedAt falls
    // back to config_updated_at. A channel level outside 0..3, such as 5, becomes null.
    private fun JSONObject.toProfile(
        config: String?,
        statusOverride: String? = null,
        peerIdOverride: Long? = null,
    ): VpnProfile {
        val serverUuid = getString("id")
        val peerId = peerIdOverride ?: getLong("peer_id")
        return VpnProfile(
            id = serverUuid,
            tunnelName = "srv$peerId",
            country = optString("country"),
            city = optString("city"),
            flag = optString("flag"),
            countryCode = optString("country_code"),
            peerId = peerId,
            availability = optString("availability"),
            // A "ready" config status is treated the same as "active".
            configStatus = statusOverride?.let { if (it == "ready") "active" else it } ?: optString("config_status"),
            configUpdatedAt = optNullableString("config_revision") ?: optNullableString("config_updated_at"),
            config = config,
            channelLevel = optJSONObject("channel")?.optNullableInt("level")?.takeIf { it in 0..3 },
        )
    }

    // body is "" for a 304 reply, and etag is null when the header is absent.
    private data class HttpResponse(val statusCode: Int, val body: String, val etag: String?)
}
