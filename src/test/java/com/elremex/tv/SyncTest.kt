/*
 * Sync with the stand-in server as the app runs it: what a sync brings and keeps, and how the app
 * answers a pool that has not changed, a subscription that is no longer usable and a revoked session.
 */
package com.elremex.tv

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.elremex.tv.data.DeviceIdentity
import com.elremex.tv.data.SecurePoolStore
import com.elremex.tv.data.SecureSessionStore
import com.elremex.tv.data.SyncMetadataStore
import com.elremex.tv.data.TunoApiClient
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowVpnService

/**
 * Each test signs in by email first; the API client lets a test change the account on the server
 * outside the app.
 */
class SyncTest : AppTest() {
    private val api = TunoApiClient("https://vpn-api.example/api/mobile")

    @Test
    fun syncedLocationsAndSessionAreKeptEncryptedAndComeBackAfterRestart() {
        launch()
        signIn()
        val metadata = SyncMetadataStore(context)
        assertNotNull(metadata.deviceId)
        // The first device registered for the account takes slot 1.
        assertEquals(1, metadata.deviceSlot)
        assertEquals(listOf("srv4101", "srv4201", "srv4301"), SecurePoolStore(context).load().map { it.tunnelName })
        // The `!!` fails the test if any location was kept without its config.
        assertTrue(SecurePoolStore(context).load().all { it.config!!.startsWith("[Interface]") })

        val poolFile = File(context.noBackupFilesDir, "server_pool.enc").readText()
        val session = context.getSharedPreferences("tuno_secure_session", 0).getString("encrypted_session", null)!!
        // The encrypted files are searched as plain text for a city, a config key and a tunnel
        // name; none may appear.
        listOf("Frankfurt", "PrivateKey", "srv4101").forEach { assertFalse(poolFile.contains(it)) }
        // Neither the email nor the token may appear in the stored session text.
        listOf(ANNA, SecureSessionStore(context).load()!!.accessToken).forEach { assertFalse(session.contains(it)) }

        restart()
        compose.waitForIdle()
        // After restart the locations come from the encrypted cache.
        assertTrue(shown("Финляндия") && shown("Нидерланды"))
    }

    @Test
    fun unchangedPoolKeepsCachedLocations() {
        launch()
        signIn()
        val etag = SyncMetadataStore(context).poolEtag
        assertNotNull(etag)
        click("Аккаунт")
        click("Обновить данные")
        waitFor("Обновить данные")
        // A refresh against an unchanged pool still reports all three locations.
        assertEquals("Доступно локаций: 3", lastSyncLine())
        // The stored etag stays as it was, and all three configs are still cached.
        assertEquals(etag, SyncMetadataStore(context).poolEtag)
        assertEquals(3, SecurePoolStore(context).load().count { it.config != null })
    }

    @Test
    fun unusableSubscriptionEmptiesLocationsAndConnectRefuses() {
        ShadowVpnService.setPrepareResult(null)
        launch()
        signIn()
        // The account's subscription lapses: the server now answers this device as Boris's, expired.
        val lapsed = api.login(BORIS, BORIS_PASSWORD, DeviceIdentity("5eac0d5b56713dec", "", "", "TV", "15", "0.4.4"))
        SecureSessionStore(context).save(lapsed.session)
        // Swapping the stored session and device id makes the app's next refresh speak as Boris.
        SyncMetadataStore(context).deviceId = lapsed.device.id
        click("Аккаунт")
        click("Обновить данные")
        waitFor("Подписка недоступна")
        // An unusable subscription empties the cached pool, not just the screen.
        assertTrue(SecurePoolStore(context).load().isEmpty())

        click("Главная")
        waitFor("Подписка не активна или истекла")
        assertFalse(shown("Финляндия"))
        compose.onNodeWithContentDescription("Подключить VPN").performClick()
        waitFor("Подписка недоступна")
        assertFalse(VpnManager.status().active)
    }

    @Test
    fun revokedSessionSignsTheAppOut() {
        launch()
        signIn()
        // The token is revoked on the server, so the app's next refresh is refused as
        // unauthorised.
        api.logout(SecureSessionStore(context).load()!!.accessToken)
        click("Аккаунт")
        click("Обновить данные")
        waitFor("Продолжить с Google")
        assertSessionForgotten()
    }

    /**
     * Exactly one of the three sync status lines must be on screen; single fails on none or
     * several.
     */
    private fun lastSyncLine(): String =
        listOf("Доступно локаций: 3", "Используются последние загруженные локации", "Не удалось загрузить локации")
            .single { shown(it) }
}
