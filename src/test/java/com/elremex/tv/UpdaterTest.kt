/*
 * The update job through the Settings screen, against the stand-in update server: check, download,
 * verify, ask for the install permission and hand the file to the system installer.
 */
package com.elremex.tv

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.provider.Settings
import com.elremex.stubs.StandInServer
import com.elremex.stubs.StandInServer.Release
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdaterTest : AppTest() {
    /**
     * Every test starts from a signed-in Settings screen with the check button on it.
     */
    private fun openSettings(): MainActivity {
        val activity = launch()
        signIn()
        click("Настройки")
        waitFor("Проверить обновления")
        return activity
    }

    @Test
    fun newerVersionDownloadsVerifiesAndGoesToTheInstaller() {
        val activity = openSettings()
        click("Проверить обновления")
        // The published release is newer than the installed 0.4.4. Install permission has not been
        // granted yet, so the app asks for it before anything is installed.
        waitFor("Разрешите установку из Nimsy для версии 0.5.0")
        // The request must open the unknown-sources settings for this app's own package.
        val permission = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        assertEquals("package:com.elremex.tv", permission.dataString)

        // The permission is granted before the result is delivered, so the app sees it allowed
        // when it resumes.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(permission, Activity.RESULT_OK, null)
        waitFor("Подтвердите установку версии 0.5.0 в системном окне")
        val installer = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The file is handed to the installer through a content provider with this authority. The
        // last path segment names the file under cacheDir/updates.
        assertEquals("com.elremex.tv.updates", installer.data!!.authority)
        val apk = File(context.cacheDir, "updates/" + installer.data!!.lastPathSegment)
        // The file on disk matches the published bytes exactly.
        assertArrayEquals(StandInServer.release.apk, apk.readBytes())
    }

    @Test
    fun sameOrOlderVersionIsUpToDateAndMismatchedDownloadsFail() {
        openSettings()
        // 0.4.3 is older than the installed version, so no download starts.
        StandInServer.release = Release("0.4.3", StandInServer.apkFor("0.4.3"))
        click("Проверить обновления")
        waitFor("Установлена актуальная версия 0.4.4")

        // 0.4.10 is newer than 0.4.4 part by part, so it downloads; its manifest promises another size.
        val apk = StandInServer.apkFor("0.4.10")
        StandInServer.release = Release("0.4.10", apk, sizeBytes = apk.size + 1L)
        click("Проверить обновления")
        waitFor("Размер файла обновления не совпадает")

        // The size now matches, so only the checksum check can fail.
        StandInServer.release = Release("0.4.10", apk, sha256 = "0".repeat(64))
        click("Проверить обновления")
        waitFor("Контрольная сумма обновления не совпадает")
    }
}
