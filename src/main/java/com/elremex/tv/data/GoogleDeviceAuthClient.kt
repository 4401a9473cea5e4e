/*
 * Runs a device-code sign-in against a backend over HTTPS. requestAuthorization starts a session
 * and returns the code, link, deadline and polling interval. poll is then called repeatedly with
 * that result until it returns a granted token or a rejection. Both methods go through post, which
 * sends one JSON body, reads the status, body and Retry-After header, and always disconnects. The
 * clock is injected, so expiry is checked against the same source that set the deadline.
 */
package com.elremex.tv.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class GoogleDeviceAuthClient(
    baseUrl: String,
    private val connectionFactory: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
    private val nowMillis: () -> Long = System::currentTimeMillis
) {
    private val baseUrl: String

    init {
        val normalised = baseUrl.trimEnd('/')
        // The base URL must parse and use https, or construction fails. Trailing slashes are
        // trimmed so that paths starting with a slash join cleanly.
        require(URL(normalised).protocol == "https") { "Для авторизации требуется HTTPS" }
        this.baseUrl = normalised
    }

    fun requestAuthorization(): GoogleDeviceAuthorization {
        val response = post("/client/auth/google/device/start", JSONObject())
        if (response.status !in 200..299) {
            throw ApiException(response.status, when (response.status) {
                429 -> "Слишком много запросов. Подождите минуту и повторите вход."
                503 -> "Вход через Google временно недоступен. Повторите позже."
                else -> "Не удалось начать вход через Google"
            })
        }
        val json = JSONObject(response.body)
        val sessionToken = json.getString("session_token")
        // Only 64 lowercase hex characters are accepted; anything else makes require throw
        // IllegalArgumentException.
        require(SESSION_TOKEN_PATTERN.matches(sessionToken)) { "Некорректная сессия входа" }
        val verificationUrl = json.getString("verification_url")
        val verificationHost = URL(verificationUrl)
        // The link shown to the user must use https and match one of the listed Google hosts
        // exactly; subdomains not in the set are refused.
        require(verificationHost.protocol == "https" && verificationHost.host in GOOGLE_HOSTS) {
            "Некорректный адрес подтверждения Google"
        }
        return GoogleDeviceAuthorization(
            sessionToken = sessionToken,
            userCode = json.getString("user_code"),
            verificationUrl = verificationUrl,
            expiresAtMillis = nowMillis() + json.getLong("expires_in").coerceIn(1, 1_800) * 1000L,
            intervalSeconds = json.optLong("interval", 5).coerceIn(5, 120)
        )
    }

    fun poll(authorization: GoogleDeviceAuthorization): GoogleTokenPollResult {
        // Once the deadline has passed, no request is sent.
        if (nowMillis() >= authorization.expiresAtMillis) return expired()
        val response = try {
            post(
                "/client/auth/google/device/poll",
                JSONObject().put("session_token", authorization.sessionToken)
            )
        } catch (_: IOException) {
            // A network failure is treated as a transient wait of at least 10 seconds rather than
            // as an error.
            return GoogleTokenPollResult.Pending(authorization.intervalSeconds.coerceAtLeast(10))
        }
        // An unreadable or empty body becomes an empty object, so the opt lookups fall back to
        // their defaults.
        val body = runCatching { JSONObject(response.body) }.getOrDefault(JSONObject())
        // The largest of the interval and any server hints wins, then it is clamped to 5–300. For
        // example, interval 5 with Retry-After 400 gives 300.
        val retryAfter = maxOf(
            authorization.intervalSeconds,
            response.retryAfterSeconds ?: 0,
            body.optLong("retry_after", 0),
            body.optLong("interval", 0)
        ).coerceIn(5, 300)
        return when (response.status) {
            200 -> body.optString("id_token")
                .takeIf(String::isNotBlank)
                ?.let(GoogleTokenPollResult::Granted)
                ?: GoogleTokenPollResult.Rejected("Сервер не вернул токен авторизации")
            202 -> if (body.optString("error") in setOf(
                    "authorization_pending",
                    "slow_down"
                )
            ) {
                GoogleTokenPollResult.Pending(retryAfter)
            } else {
                GoogleTokenPollResult.Rejected("Не удалось завершить вход. Запустите его ещё раз.")
            }
            // Rate limits and server errors keep polling, with a wait of at least 10 seconds.
            429, in 500..599 -> GoogleTokenPollResult.Pending(retryAfter.coerceAtLeast(10))
            410 -> expired()
            403 -> GoogleTokenPollResult.Rejected("Вход через Google отменён")
            else -> GoogleTokenPollResult.Rejected("Не удалось завершить вход. Запустите его ещё раз.")
        }
    }

    private fun expired() = GoogleTokenPollResult.Rejected(
        "Код Google истёк. Запустите вход ещё раз."
    )

    private fun post(path: String, body: JSONObject): HttpResponse {
        val connection = connectionFactory(URL(baseUrl + path))
        connection.requestMethod = "POST"
        connection.connectTimeout = 15_000
        connection.readTimeout = 25_000
        connection.useCaches = false
        // Redirects are not followed, so a 3xx status falls through to the generic rejection in
        // poll.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.doOutput = true
        try {
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = connection.responseCode
            // errorStream may be null, which yields an empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            val retryAfter = connection.getHeaderField("Retry-After")?.toLongOrNull()
            return HttpResponse(status, response, retryAfter)
        } finally {
            connection.disconnect()
        }
    }

    private data class HttpResponse(
        val status: Int,
        val body: String,
        val retryAfterSeconds: Long?
    )

    private companion object {
        val SESSION_TOKEN_PATTERN = Regex("[a-f0-9]{64}")
        val GOOGLE_HOSTS = setOf("google.com", "www.google.com", "accounts.google.com")
    }
}
