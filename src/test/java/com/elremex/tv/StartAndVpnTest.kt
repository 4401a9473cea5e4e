/*
 * The start and the VPN jobs through MainActivity: what the app shows when it starts, connecting and
 * disconnecting from the Home power card, choosing a location, and moving between screens.
 */
package com.elremex.tv

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartAndVpnTest : AppTest() {
    @Test
    fun signedOutStartShowsLoginAndStoredSessionShowsHome() {
        launch()
        waitFor("Продолжить с Google")
        assertTrue(shown("Войти по email"))
        assertFalse(shown("Быстрое подключение"))

        signIn()
        restart()
        waitFor("Быстрое подключение")
        assertTrue(shown("Интернет в вашем ритме"))
        assertTrue(shown("Германия"))
        assertFalse(shown("Продолжить с Google"))
    }

    @Test
    fun powerCardConnectsAndDisconnectsSelectedLocation() {
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
        launch()
        signIn()
        compose.onNodeWithContentDescription("Подключить VPN").performClick()
        waitFor("VPN подключён")
        assertTrue(VpnManager.status().connected)
        assertEquals("srv4101", VpnManager.status().tunnelName)
        advance(3_000)
        waitFor("00:00:03")

        compose.onNodeWithContentDescription("Отключить VPN").performClick()
        waitFor("VPN отключён")
        assertFalse(VpnManager.status().active)
    }
}
