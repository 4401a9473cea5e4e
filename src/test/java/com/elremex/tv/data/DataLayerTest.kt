/*
 * The rules of the data layer, through its own code: the API client's status handling and parsing,
 * the Google device flow's outcomes and clamping, and the secure stores' round trips and their
 * answer to data they cannot read. Replies come from a fake connection handed to each client.
 */
package com.elremex.tv.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.elremex.tv.model.VpnProfile
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * Robolectric's application context, shared by the store tests.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** A reply to one request; the request's headers and body are kept for the test to read. */
    private class Reply(url: URL, val status: Int, val body: String = "", val headers: Map<String, String> = emptyMap()) :
        HttpURLConnection(url) {
        // Collects whatever the client writes as the request body, such as the login JSON.
        val sent = ByteArrayOutputStream()
        override fun getResponseCode() = status
        override fun getInputStream() = ByteArrayInputStream(body.toByteArray())
        // Error replies serve the same body, so messages in 4xx and 5xx replies are read from the
        // text the test gave.
        override fun getErrorStream() = ByteArrayInputStream(body.toByteArray())
        override fun getOutputStream() = sent
        // Lookup is by exact key, so a header the client reads under a different case is not
        // found.
        override fun getHeaderField(name: String): String? = headers[name]
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
    }

    /**
     * The connection of the most recent request, kept so its headers, URL and body can be checked
     * after the call returns.
     */
    private var last: Reply? = null

    /**
     * Each request gets a new Reply with the given status, body and headers, stored in last.
     */
    private fun api(status: Int, body: String = "", headers: Map<String, String> = emptyMap()) =
        TunoApiClient(BASE) { url -> Reply(url, status, body, headers).also { last = it } }

    /**
     * A server entry that is usable by default. availability, config_status and channel level can
     * be set to test what gets filtered or kept.
     */
    private fun server(id: String, availability: String = "active", status: String = "active", level: Int = 1) =
        """{"id":"$id","peer_id":42,"country":"Германия","city":"Berlin","flag":"DE","country_code":"DE",
           "availability":"$availability","config_status":"$status","config_updated_at":"2025-06-01","channel":{"level":$level}}"""

    @Test
    fun apiErrorsBecomeUnauthorizedOrApiExceptionWithTheBestMessage() {
        // A 401 becomes UnauthorizedException carrying the server's own message.
        val expired = assertThrows(UnauthorizedException::class.java) { api(401, """{"message":"Токен отозван"}""").account("t") }
        assertEquals(401 to "Токен отозван", expired.statusCode to expired.message)

        val forbidden = assertThrows(ApiException::class.java) {
            // The top-level message is blank, so the text comes from the errors map instead.
            api(403, """{"message":" ","errors":{"device":["Слот занят"]}}""").devices("t")
        }
        // A 403 is a plain ApiException, not the unauthorized type.
        assertFalse(forbidden is UnauthorizedException)
        assertEquals(403 to "Слот занят", forbidden.statusCode to forbidden.message)

        // A 429 with a non-JSON body gets a fixed message. Retry-After of 86400 is capped at 3600
        // seconds.
        val busy = assertThrows(ApiException::class.java) { api(429, "<html>", mapOf("Retry-After" to "86400")).devices("t") }
        assertEquals("Слишком много запросов. Повторите позже.", busy.message)
        assertEquals(3_600L, busy.retryAfterSeconds)

        // With no body at all, the message is built from the status code.
        assertEquals("Сервер вернул ошибку 502", assertThrows(ApiException::class.java) { api(502).devices("t") }.message)
        // A base URL without https is refused when the client is built.
        assertThrows(IllegalArgumentException::class.java) { TunoApiClient("http://vpn-api.example/api/mobile") }
    }

    @Test
    fun poolSendsItsEtagAndKeepsOnlyActiveServers() {
        // A 304 gives NotModified.
        assertEquals(PoolResponse.NotModified, api(304).serverPool("t", 7, "\"abc\""))
        // The ETag is sent back as If-None-Match exactly as given, quotes included.
        assertEquals("\"abc\"", last!!.getRequestProperty("If-None-Match"))
        assertEquals("Bearer t", last!!.getRequestProperty("Authorization"))

        val body = """{"subscription":{"usable":true},"countries":[{"servers":[${server("a", level = 5)},
            ${server("b", availability = "unavailable")},${server("c", status = "provisioning")}]}]}"""
        // The ETag header is read from the reply as its value, quotes included.
        val pool = api(200, body, mapOf("ETag" to "\"e2\"")).serverPool("t", 7, null) as PoolResponse.Modified
        // b is unavailable and c is still provisioning, so only a is kept.
        assertEquals(listOf("a"), pool.profiles.map { it.id })
        // The tunnel name comes from peer_id 42.
        assertEquals("srv42", pool.profiles[0].tunnelName)
        assertEquals("2025-06-01", pool.profiles[0].configUpdatedAt)
        // A channel level of 5 comes back as no level.
        assertNull(pool.profiles[0].channelLevel)
        // The body has no poll_after_seconds, so 300 is the value expected when the field is
        // missing.
        assertEquals("\"e2\"" to 300L, pool.etag to pool.pollAfterSeconds)
    }

    @Test
    fun configsKeepOnlyReadyProfilesWithAConfig() {
        val body = """{"revision":"r1","configs":[
            {"server":${server("a", status = "x")},"peer_id":7,"status":"ready","config":"[Interface]"},
            {"server":${server("b")},"peer_id":8,"status":"active","config":" "},
            {"server":${server("c")},"peer_id":9,"status":"provisioning","config":"[Interface]"}]}"""
        // a is kept although its server config_status is not active, because the entry is ready
        // and has a config. b has a blank config and c is provisioning, so both are dropped.
        val configs = api(200, body).serverConfigs("t", 7, null) as ConfigsResponse.Modified
        assertEquals(listOf("a"), configs.profiles.map { it.id })
        // A kept profile is marked active. Its tunnel name uses the entry's peer_id 7, not the
        // server's 42.
        assertEquals("active" to "srv7", configs.profiles[0].configStatus to configs.profiles[0].tunnelName)
        // complete is absent from the body and is read as false.
        assertEquals("r1" to false, configs.revision to configs.complete)
    }

    @Test
    fun signInReadsTheSessionAndNeedsItsToken() {
        val body = """{"access_token":"tok","expires_at":"2027-01-01","client":{"id":"c-9","email":"a@b.c","status":"active"},
            "device":{"id":5,"slot":2,"name":"TV","type":"android_tv"}}"""
        // The email is sent trimmed and the password exactly as typed. The session's auth mode is
        // email.
        val auth = api(200, body).login(" a@b.c ", " pw ", DeviceIdentity("id", "m", "b", "model", "15", "0.4.4"))
        assertEquals(AuthSession("tok", "2027-01-01", "a@b.c", "active", null, false, "email"), auth.session)
        assertEquals("c-9" to ClientDevice(5, 2, "TV", "android_tv"), auth.clientId to auth.device)
        val sent = org.json.JSONObject(last!!.sent.toString())
        // os_version is taken from the identity's fifth field.
        assertEquals(listOf("a@b.c", " pw ", "15"), listOf(sent.getString("email"), sent.getString("password"), sent.getString("os_version")))
        // Without access_token the parse throws instead of building a session with no token.
        assertThrows(JSONException::class.java) { api(200, body.replace("access_token", "token")).google("id", DeviceIdentity("", "", "", "", "", "")) }
    }

    @Test
    fun trafficSendsItsPeriodAndReadsTotalsAndDevices() {
        val body = """{"traffic":{"rx_bytes":300,"tx_bytes":200,"total_bytes":500,
            "devices":[{"device_id":1,"total_bytes":400},{"device_id":2,"total_bytes":100}]}}"""
        // The period goes into the query string.
        val traffic = api(200, body).traffic("t", "7d")
        assertEquals("period=7d", last!!.url.query)
        // Per-device totals are keyed by device_id.
        assertEquals(TrafficData(300, 200, 500, mapOf(1L to 400L, 2L to 100L)), traffic)
    }

    /**
     * The clock is fixed at now, so deadlines are checked against it.
     */
    private fun google(now: Long = 0, reply: (URL) -> HttpURLConnection) = GoogleDeviceAuthClient(BASE, reply) { now }

    /**
     * The deadline is 60000 ms and the interval 5 seconds, as the poll at now 60000 shows.
     */
    private val authorization = GoogleDeviceAuthorization("f".repeat(64), "ABCD", "https://www.google.com/device", 60_000, 5)

    @Test
    fun googleStartChecksTheSessionAndLinkAndClampsItsTimes() {
        fun start(token: String = "a".repeat(64), url: String = "https://www.google.com/device", expires: Int = 99_999, interval: Int = 1) =
            google(now = 1_000) { Reply(it, 200, """{"session_token":"$token","user_code":"C","verification_url":"$url","expires_in":$expires,"interval":$interval}""") }
                .requestAuthorization()
        val started = start()
        // expires_in of 99999 seconds is capped at 1800, so 1000 + 1800000 ms. An interval of 1 is
        // raised to 5.
        assertEquals(1_000L + 1_800_000L to 5L, started.expiresAtMillis to started.intervalSeconds)
        // An interval of 500 is capped at 120.
        assertEquals(120L, start(interval = 500).intervalSeconds)
        // The same 64-character token in uppercase is refused, while the lowercase default is
        // accepted.
        assertThrows(IllegalArgumentException::class.java) { start(token = "A".repeat(64)) }
        // The verification link must be on the expected host and use https.
        assertThrows(IllegalArgumentException::class.java) { start(url = "https://evil.example/device") }
        assertThrows(IllegalArgumentException::class.java) { start(url = "http://www.google.com/device") }
        val limited = assertThrows(ApiException::class.java) { google { Reply(it, 429) }.requestAuthorization() }
        // A 429 at start has its own message.
        assertEquals("Слишком много запросов. Подождите минуту и повторите вход.", limited.message)
    }

    @Test
    fun googlePollOutcomes() {
        fun poll(status: Int, body: String = "", headers: Map<String, String> = emptyMap()) =
            google { Reply(it, status, body, headers) }.poll(authorization)
        val expired = GoogleTokenPollResult.Rejected("Код Google истёк. Запустите вход ещё раз.")
        // now equals the deadline, so the poll answers expired without opening a connection; the
        // factory here would throw.
        assertEquals(expired, google(now = 60_000) { error("no request after the deadline") }.poll(authorization))
        // A network failure keeps polling, after 10 seconds.
        assertEquals(GoogleTokenPollResult.Pending(10), google { throw IOException("offline") }.poll(authorization))
        // Retry-After of 400 is capped at 300.
        assertEquals(GoogleTokenPollResult.Pending(300), poll(202, """{"error":"authorization_pending"}""", mapOf("Retry-After" to "400")))
        // slow_down takes the server's interval of 7.
        assertEquals(GoogleTokenPollResult.Pending(7), poll(202, """{"error":"slow_down","interval":7}"""))
        // A 503 keeps polling, after 10 seconds.
        assertEquals(GoogleTokenPollResult.Pending(10), poll(503))
        assertEquals(GoogleTokenPollResult.Granted("id"), poll(200, """{"id_token":"id"}"""))
        // A 200 whose body is not JSON ends the flow.
        assertEquals(GoogleTokenPollResult.Rejected("Сервер не вернул токен авторизации"), poll(200, "not json"))
        assertEquals(GoogleTokenPollResult.Rejected("Не удалось завершить вход. Запустите его ещё раз."), poll(202, """{"error":"access_denied"}"""))
        // A 410 gives the same expired result as a passed deadline.
        assertEquals(expired, poll(410))
        assertEquals(GoogleTokenPollResult.Rejected("Вход через Google отменён"), poll(403))
    }

    @Test
    fun sessionStoreRoundTripsAndWipesWhatItCannotUse() {
        val store = SecureSessionStore(context)
        val session = AuthSession("tok", null, "a@b.c", "active", "2099-12-31", true, "google")
        store.save(session)
        // A google-mode session survives a save and load unchanged.
        assertEquals(session, store.load())

        store.save(session.copy(authMode = "password"))
        // A session with auth mode password does not come back. Afterwards no entry remains,
        // whether it was never written or removed on load.
        assertNull(store.load())
        val preferences = context.getSharedPreferences("tuno_secure_session", 0)
        assertFalse(preferences.contains("encrypted_session"))
        // Plain text where ciphertext belongs is read as no session and then deleted.
        preferences.edit().putString("encrypted_session", "not.encrypted").commit()
        assertNull(store.load())
        assertFalse(preferences.contains("encrypted_session"))
    }

    @Test
    fun poolStoreRoundTripsAndReadsDamagedDataAsEmpty() {
        val store = SecurePoolStore(context)
        val profile = VpnProfile("a", "srv1", "Германия", "Berlin", "DE", "DE", 1, "active", "active", null, "[Interface]", 2, true)
        store.save(listOf(profile, profile.copy(id = "b", config = null, channelLevel = null)))
        // Null config and null channelLevel survive the round trip.
        assertEquals(listOf(profile, profile.copy(id = "b", config = null, channelLevel = null)), store.load())

        val file = File(context.noBackupFilesDir, "server_pool.enc")
        // The last four characters of the encrypted file are overwritten.
        file.writeText(file.readText().dropLast(4) + "AAAA")
        assertTrue(store.load().isEmpty())
        // Unlike the session store, the damaged pool file is read as empty but left on disk.
        assertTrue(file.exists())
    }

    private companion object {
        const val BASE = "https://vpn-api.example/api/mobile"
    }
}
