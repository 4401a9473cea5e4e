/*
 * A stand-in for the VPN account API (https://vpn-api.example/api/mobile) and the update server
 * (https://updates.example/api/mobile), written from the app's client calls (TunoApiClient,
 * GoogleDeviceAuthClient, the app updater). One HTTPS server on 127.0.0.1:443 answers for both host
 * names. Accounts, countries, servers and the published version come from standin-data.json in the
 * folder named by the system property stub.dir; the TLS key is server.p12 (password changeit) in the
 * folder named by stub.tls. Tokens, devices and Google device sessions live in memory, and every reply
 * is computed from the data and that state. StandInServer.release can be replaced by tests to publish
 * another version or a manifest that does not match its bytes. The user's approval on a phone is
 * POST /stand-in/google/approve with {"user_code", "email"}.
 */
package com.elremex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object StandInServer {
    private const val PREFIX = "/api/mobile"
    private const val UPDATES_BASE = "https://updates.example/api/mobile"
    private const val EXPIRED_SESSION = "Сессия истекла. Войдите снова."

    data class Release(
        val versionName: String,
        val apk: ByteArray,
        val sha256: String = sha256Hex(apk),
        val sizeBytes: Long = apk.size.toLong(),
    ) {
        val fileName: String get() = "elremex-tv-$versionName.apk"
    }

    /** How long a Google device code lives; tests may shorten it. */
    @Volatile
    var googleCodeSeconds = 600L

    /** The published update; tests may swap it at any time. */
    @Volatile
    var release: Release = Release("0.0.0", ByteArray(0))

    private class Device(val id: Long, val accountId: Long, val androidId: String, val slot: Int, val name: String, val type: String)
    private class Session(val accountId: Long, val deviceId: Long, val expiresAt: Instant, var revoked: Boolean = false)
    private class GoogleSession(val userCode: String, val expiresAt: Instant, var email: String? = null)
    private class Reply(val status: Int, val body: JSONObject?, val etag: String? = null)
    private class HttpError(val status: Int, message: String) : Exception(message)

    private val random = SecureRandom()
    private val lock = Any()
    private var server: HttpsServer? = null
    private lateinit var accounts: List<JSONObject>
    private lateinit var servers: List<Pair<JSONObject, JSONObject>> // (country, server), in data order
    private val devices = mutableListOf<Device>()
    private val sessions = mutableMapOf<String, Session>()
    private val lastSeen = mutableMapOf<Long, Instant>()
    private val googleSessions = mutableMapOf<String, GoogleSession>()
    private val googleIdTokens = mutableMapOf<String, String>() // unused id token -> approving email
    private var nextDeviceId = 1L

    /** Starts the server once per JVM; later calls return at once. */
    @Synchronized
    fun start() {
        if (server != null) return
        val data = JSONObject(File(System.getProperty("stub.dir") ?: error("stub.dir is not set"), "standin-data.json").readText())
        accounts = data.getJSONArray("accounts").objects()
        servers = data.getJSONArray("countries").objects().flatMap { c -> c.getJSONArray("servers").objects().map { c to it } }
        val version = data.getJSONObject("update").getString("version_name")
        release = Release(version, apkFor(version))
        val tls = File(System.getProperty("stub.tls") ?: error("stub.tls is not set"), "server.p12")
        val keyStore = KeyStore.getInstance("PKCS12").apply { tls.inputStream().use { load(it, "changeit".toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, "changeit".toCharArray()) }.keyManagers
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
            createContext("/") { handle(it) }
            start()
        }
    }

    /** Builds a small zip standing in for the APK of the given version. */
    fun apkFor(versionName: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("assets/version.txt").apply { timeLocal = LocalDateTime.of(2025, 1, 1, 0, 0) })
            zip.write("Elremex TV stand-in $versionName\n".toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val release = release
            if (exchange.requestMethod == "GET" && path == "$PREFIX/app-updates/files/${release.fileName}") {
                exchange.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
                exchange.sendResponseHeaders(200, if (release.apk.isEmpty()) -1 else release.apk.size.toLong())
                exchange.responseBody.write(release.apk)
                return
            }
            val reply = try {
                val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                val body = try { if (text.isBlank()) JSONObject() else JSONObject(text) } catch (e: JSONException) {
                    throw HttpError(400, "Некорректный JSON")
                }
                synchronized(lock) { route(exchange, path, body) }
            } catch (e: HttpError) {
                Reply(e.status, JSONObject().put("message", e.message))
            }
            if (reply.etag != null) exchange.responseHeaders.set("ETag", reply.etag)
            // If-None-Match is compared as one exact string. HTTP also allows a list of tags, "*"
            // and weak W/ tags, and none of those would match here.
            if (reply.etag != null && exchange.requestHeaders.getFirst("If-None-Match") == reply.etag) {
                exchange.sendResponseHeaders(304, -1)
                return
            }
            val bytes = reply.body.toString().toByteArray()
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } catch (e: Exception) {
            System.err.println("stand-in server: ${exchange.requestURI}: $e")
            runCatching { exchange.sendResponseHeaders(500, -1) }
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange, path: String, body: JSONObject): Reply {
        val method = exchange.requestMethod
        if (method == "POST" && path == "/stand-in/google/approve") return approveGoogle(body)
        if (!path.startsWith("$PREFIX/")) throw HttpError(404, "Not found")
        val route = path.removePrefix(PREFIX)
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val pool = Regex("/client/devices/(\\d+)/server-pool(/configs)?").matchEntire(route)
        return when {
            method == "POST" && route == "/client/auth/login" -> login(body)
            method == "POST" && route == "/client/auth/google" -> exchangeGoogle(body)
            method == "POST" && route == "/client/auth/google/device/start" -> startGoogle()
            method == "POST" && route == "/client/auth/google/device/poll" -> pollGoogle(body)
            method == "GET" && route == "/app-updates/android_tv" -> ok(manifest())
            method == "POST" && route == "/client/auth/logout" -> {
                sessions.getValue(authenticate(exchange).first).revoked = true
                ok(JSONObject().put("message", "ok"))
            }
            method == "GET" && route == "/client/me" -> ok(JSONObject().put("client", clientJson(account(authenticate(exchange).second.accountId))))
            method == "GET" && route == "/client/devices" -> ok(JSONObject().put("devices", deviceList(authenticate(exchange).second.accountId)))
            method == "GET" && route == "/client/subscription" -> ok(JSONObject().put("subscription", subscriptionJson(account(authenticate(exchange).second.accountId))))
            method == "GET" && route == "/client/traffic" -> ok(JSONObject().put("traffic", traffic(authenticate(exchange).second.accountId, query["period"] ?: "30d")))
            method == "GET" && pool != null -> serverPool(authenticate(exchange).second, pool.groupValues[1].toLong(), pool.groupValues[2].isNotEmpty())
            else -> throw HttpError(404, "Not found")
        }
    }

    // ---- accounts, sessions and devices ----

    private fun authenticate(exchange: HttpExchange): Pair<String, Session> {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val session = token?.let { sessions[it] }
        if (token == null || session == null || session.revoked || !session.expiresAt.isAfter(Instant.now())) throw HttpError(401, EXPIRED_SESSION)
        lastSeen[session.deviceId] = Instant.now()
        return token to session
    }

    private fun login(body: JSONObject): Reply {
        val account = accounts.firstOrNull { it.getString("email").equals(body.optString("email").trim(), ignoreCase = true) }
        if (account == null || account.getString("password_sha256") != sha256Hex(body.optString("password").toByteArray())) {
            throw HttpError(422, "Неверный email или пароль")
        }
        return issueSession(account, body)
    }

    private fun issueSession(account: JSONObject, payload: JSONObject): Reply {
        val androidId = payload.optString("android_id").ifBlank { throw HttpError(422, "Не указан идентификатор устройства") }
        val accountId = account.getLong("id")
        val own = devices.filter { it.accountId == accountId }
        val device = own.firstOrNull { it.androidId == androidId } ?: run {
            val limit = account.getJSONObject("subscription").getJSONObject("plan").getInt("device_limit")
            if (own.size >= limit) throw HttpError(403, "Достигнут лимит устройств по тарифу ($limit)")
            val name = "${payload.optString("brand")} ${payload.optString("model")}".trim().ifEmpty { "Android TV" }
            val slot = generateSequence(1) { it + 1 }.first { s -> own.none { it.slot == s } }
            Device(nextDeviceId++, accountId, androidId, slot, name, payload.optString("platform")).also { devices += it }
        }
        val token = randomHex(32)
        val expiresAt = Instant.now().plus(Duration.ofDays(30)).truncatedTo(ChronoUnit.SECONDS)
        sessions[token] = Session(accountId, device.id, expiresAt)
        return ok(JSONObject().put("access_token", token).put("expires_at", expiresAt.toString())
            .put("client", clientJson(account)).put("device", deviceJson(device)))
    }

    private fun account(id: Long) = accounts.first { it.getLong("id") == id }

    private fun clientJson(account: JSONObject) = JSONObject().put("id", account.getLong("id")).put("email", account.getString("email"))
        .put("status", account.getString("status")).put("expires_at", account.getJSONObject("subscription").getString("expires_at"))

    private fun deviceJson(d: Device) = JSONObject().put("id", d.id).put("slot", d.slot).put("name", d.name).put("type", d.type)

    private fun deviceList(accountId: Long): JSONArray {
        val now = Instant.now()
        return JSONArray(devices.filter { it.accountId == accountId }.sortedBy { it.slot }.map { d ->
            deviceJson(d).put("is_online", sessions.values.any { it.deviceId == d.id && !it.revoked && it.expiresAt.isAfter(now) })
                .put("last_seen_at", lastSeen[d.id]?.truncatedTo(ChronoUnit.SECONDS)?.toString() ?: JSONObject.NULL)
        })
    }

    private fun subscriptionJson(account: JSONObject): JSONObject {
        val sub = account.getJSONObject("subscription")
        val expiresAt = Instant.parse(sub.getString("expires_at"))
        val days = ChronoUnit.DAYS.between(LocalDate.now(ZoneOffset.UTC), expiresAt.atOffset(ZoneOffset.UTC).toLocalDate())
        val plan = sub.getJSONObject("plan")
        return JSONObject().put("status", sub.getString("status")).put("usable", isUsable(account))
            .put("starts_at", sub.getString("starts_at")).put("expires_at", sub.getString("expires_at"))
            .put("days_remaining", days.coerceAtLeast(0))
            .put("plan", JSONObject().put("name", plan.getString("name")).put("device_limit", plan.getInt("device_limit")))
    }

    private fun isUsable(account: JSONObject): Boolean = account.getJSONObject("subscription").let {
        it.getString("status") == "active" && Instant.parse(it.getString("expires_at")).isAfter(Instant.now())
    }

    // Entries count when they fall within the last N days (days_ago 0 is today).
    private fun traffic(accountId: Long, period: String): JSONObject {
        val days = Regex("(\\d{1,4})d").matchEntire(period)?.groupValues?.get(1)?.toInt()
            ?: throw HttpError(422, "Неизвестный период: $period")
        val entries = account(accountId).getJSONArray("traffic").objects().filter { it.getInt("days_ago") < days }
        val perDevice = devices.filter { it.accountId == accountId }.sortedBy { it.slot }.map { d ->
            JSONObject().put("device_id", d.id).put("total_bytes",
                entries.filter { it.getInt("slot") == d.slot }.sumOf { it.getLong("rx_bytes") + it.getLong("tx_bytes") })
        }
        val rx = entries.sumOf { it.getLong("rx_bytes") }
        val tx = entries.sumOf { it.getLong("tx_bytes") }
        return JSONObject().put("rx_bytes", rx).put("tx_bytes", tx).put("total_bytes", rx + tx).put("devices", JSONArray(perDevice))
    }

    // ---- server pool and configs ----

    private fun serverPool(session: Session, deviceId: Long, configs: Boolean): Reply {
        val device = devices.firstOrNull { it.id == deviceId && it.accountId == session.accountId } ?: throw HttpError(404, "Устройство не найдено")
        val account = account(session.accountId)
        if (!isUsable(account)) throw HttpError(403, "Подписка не активна или истекла")
        val active = servers.withIndex().filter { it.value.second.getString("availability") == "active" }
        val texts = active.map { (index, pair) -> configText(device, index, pair.second) }
        val revision = sha256Hex(texts.joinToString("\n").toByteArray()).take(12)
        val body = if (configs) {
            JSONObject().put("revision", revision).put("complete", true).put("configs", JSONArray(active.zip(texts).map { (item, text) ->
                JSONObject().put("server", serverJson(item.value.first, item.value.second)).put("peer_id", item.value.second.getLong("peer_id"))
                    .put("status", "ready").put("config", text)
            }))
        } else {
            val countries = servers.groupBy({ it.first }, { it.second }).map { (country, list) ->
                JSONObject().put("code", country.getString("code")).put("name", country.getString("name"))
                    .put("servers", JSONArray(list.map { serverJson(country, it) }))
            }
            JSONObject().put("subscription", JSONObject().put("usable", true).put("expires_at", account.getJSONObject("subscription").getString("expires_at")))
                .put("poll_after_seconds", 300).put("config_revision", revision).put("countries", JSONArray(countries))
        }
        return Reply(200, body, "\"${sha256Hex(body.toString().toByteArray())}\"")
    }

    private fun serverJson(country: JSONObject, s: JSONObject) = JSONObject().put("id", s.getString("id")).put("peer_id", s.getLong("peer_id"))
        .put("country", country.getString("name")).put("city", s.getString("city")).put("flag", country.getString("flag"))
        .put("country_code", country.getString("code")).put("availability", s.getString("availability")).put("config_status", "active")
        .put("config_updated_at", s.getString("config_updated_at")).put("channel", JSONObject().put("level", s.getInt("channel_level")))

    private fun configText(device: Device, index: Int, s: JSONObject): String {
        val uuid = s.getString("id")
        // The PublicKey is a hashed seed, not derived from any private key. WireGuard derives a
        // public key from its private key, so no peer holds a key matching it.
        return """
            |[Interface]
            |PrivateKey = ${wgKey("device:${device.id}:server:$uuid")}
            |Address = 10.66.${index + 1}.${device.slot + 1}/32
            |DNS = 1.1.1.1
            |Jc = 4
            |Jmin = 40
            |Jmax = 70
            |S1 = 0
            |S2 = 0
            |H1 = 1
            |H2 = 2
            |H3 = 3
            |H4 = 4
            |
            |[Peer]
            |PublicKey = ${wgKey("server:$uuid")}
            |Endpoint = ${s.getString("host")}:51820
            |AllowedIPs = 0.0.0.0/0, ::/0
            |PersistentKeepalive = 25
            |""".trimMargin()
    }

    // 32 bytes from SHA-256 of the seed, clamped like a Curve25519 private key.
    private fun wgKey(seed: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
        bytes[0] = (bytes[0].toInt() and 248).toByte()
        bytes[31] = (bytes[31].toInt() and 127 or 64).toByte()
        return Base64.getEncoder().encodeToString(bytes)
    }

    // ---- Google device sign-in ----

    private fun startGoogle(): Reply {
        val token = randomHex(32)
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ"
        val code = (1..8).map { letters[random.nextInt(letters.length)] }.joinToString("").chunked(4).joinToString("-")
        googleSessions[token] = GoogleSession(code, Instant.now().plusSeconds(googleCodeSeconds))
        return ok(JSONObject().put("session_token", token).put("user_code", code)
            .put("verification_url", "https://www.google.com/device").put("expires_in", googleCodeSeconds).put("interval", 5))
    }

    private fun pollGoogle(body: JSONObject): Reply {
        val token = body.optString("session_token")
        val session = googleSessions[token] ?: throw HttpError(404, "Сессия входа не найдена")
        return when {
            !session.expiresAt.isAfter(Instant.now()) -> Reply(410, JSONObject().put("error", "expired_token")).also { googleSessions -= token }
            session.email == null -> Reply(202, JSONObject().put("error", "authorization_pending").put("interval", 5))
            else -> {
                googleSessions -= token
                val idToken = randomHex(48)
                googleIdTokens[idToken] = session.email!!
                ok(JSONObject().put("id_token", idToken))
            }
        }
    }

    private fun approveGoogle(body: JSONObject): Reply {
        val code = body.optString("user_code").trim().uppercase()
        val email = body.optString("email").trim().ifEmpty { throw HttpError(422, "Не указан email") }
        val session = googleSessions.values.firstOrNull { it.userCode == code && it.expiresAt.isAfter(Instant.now()) }
            ?: throw HttpError(404, "Код не найден или истёк")
        session.email = email
        return ok(JSONObject().put("message", "approved"))
    }

    private fun exchangeGoogle(body: JSONObject): Reply {
        val email = googleIdTokens.remove(body.optString("id_token")) ?: throw HttpError(401, "Токен Google недействителен")
        val account = accounts.firstOrNull { it.getString("email").equals(email, ignoreCase = true) }
            ?: throw HttpError(422, "Аккаунт с email $email не найден")
        return issueSession(account, body)
    }

    // ---- updates and helpers ----

    private fun manifest(): JSONObject = release.let {
        JSONObject().put("version_name", it.versionName).put("apk_url", "$UPDATES_BASE/app-updates/files/${it.fileName}")
            .put("sha256", it.sha256).put("size_bytes", it.sizeBytes)
    }

    private fun ok(body: JSONObject) = Reply(200, body)

    private fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
}

private fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Runs the stand-in alone: -Dstub.dir=<folder with standin-data.json> -Dstub.tls=<folder with server.p12>. */
fun main() {
    StandInServer.start()
    println("Stand-in server listening on https://127.0.0.1:443")
    CountDownLatch(1).await()
}
