/*
 * Checks for, downloads and installs app updates. checkAndInstall reads the release manifest from
 * the Android TV update endpoint, compares its version with the installed one, downloads the APK
 * within the byte caps, checks its size and SHA-256 against the manifest and hands the file to the
 * system installer, or first asks for the permission to install packages. The work runs on one
 * background thread, and state, which Compose observes, is changed on the main thread only. Below
 * the class: the endpoint, byte caps, the package MIME type, version comparison, and the mapping
 * of network exceptions to user-facing text.
 */
package com.elremex.tv.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

class AppUpdater(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    /** The last verified download; read and written on the main thread. */
    private var downloaded: DownloadedUpdate? = null
    @Volatile
    private var closed = false

    internal var state: UpdateState by mutableStateOf(UpdateState.Idle)
        private set

    fun getCurrentVersionName(): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

    fun checkAndInstall() {
        state = UpdateState.Checking
        val current = getCurrentVersionName()
        worker.execute {
            try {
                val manifest = readManifest()
                if (!isNewerVersion(manifest.versionName, current)) {
                    post { state = UpdateState.UpToDate(current) }
                } else {
                    val file = download(manifest)
                    post {
                        downloaded = DownloadedUpdate(manifest, file)
                        install()
                    }
                }
            } catch (error: Exception) {
                post { state = UpdateState.Error(error.userMessage()) }
            }
        }
    }

    /** Asks for the permission again, or starts the installer, for the update already downloaded. */
    fun continueInstallation() {
        if (downloaded != null) install()
    }

    /** The system screen where the user lets this app install packages. */
    fun permissionSettingsIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

    fun close() {
        closed = true
        worker.shutdownNow()
        handler.removeCallbacksAndMessages(null)
    }

    private fun install() {
        val update = downloaded ?: return
        val version = update.manifest.versionName
        if (!context.packageManager.canRequestPackageInstalls()) {
            state = UpdateState.PermissionRequired(version)
            return
        }
        state = try {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", update.file)
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, APK_MIME_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            UpdateState.AwaitingInstallation(version)
        } catch (error: Exception) {
            UpdateState.Error(error.userMessage())
        }
    }

    private fun readManifest(): UpdateManifest {
        val json = JSONObject(open(UPDATE_API_URL).use { readAtMost(it, MAX_MANIFEST_BYTES) }.toString(Charsets.UTF_8))
        val manifest = UpdateManifest(
            versionName = json.getString("version_name"),
            apkUrl = json.getString("apk_url"),
            sha256 = json.getString("sha256").lowercase(),
            sizeBytes = json.getLong("size_bytes"),
        )
        if (manifest.sizeBytes !in 1..MAX_APK_BYTES) throw IOException("Некорректный размер обновления")
        return manifest
    }

    /** Downloads the APK into the cache, reporting progress, and keeps it only if it matches. */
    private fun download(manifest: UpdateManifest): File {
        val file = File(context.cacheDir, "updates/update.apk").apply { parentFile?.mkdirs() }
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        var percent = -1
        post { state = UpdateState.Downloading(manifest.versionName, 0) }
        open(manifest.apkUrl).use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    total += count
                    if (total > manifest.sizeBytes) break
                    digest.update(buffer, 0, count)
                    output.write(buffer, 0, count)
                    val next = (total * 100 / manifest.sizeBytes).toInt()
                    if (next != percent) {
                        percent = next
                        post { state = UpdateState.Downloading(manifest.versionName, next) }
                    }
                }
            }
        }
        val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
        if (total != manifest.sizeBytes || sha256 != manifest.sha256) {
            file.delete()
            throw IOException(
                if (total != manifest.sizeBytes) "Размер файла обновления не совпадает" else "Контрольная сумма обновления не совпадает"
            )
        }
        return file
    }

    private fun open(url: String): InputStream {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 25_000
        connection.useCaches = false
        val status = connection.responseCode
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect()
            throw IOException("Сервер обновлений вернул ошибку $status")
        }
        return connection.inputStream
    }

    private fun readAtMost(input: InputStream, limit: Long): ByteArray {
        val bytes = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) return bytes.toByteArray()
            bytes.write(buffer, 0, count)
            if (bytes.size() > limit) throw IOException("Ответ сервера обновлений слишком большой")
        }
    }

    private fun post(change: () -> Unit) {
        handler.post { if (!closed) change() }
    }
}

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
