/*
 * The start and the VPN jobs through MainActivity: what the app shows when it starts, connecting and
 * disconnecting from the Home power card, choosing a location, and moving between screens.
 */
package com.elremex.tv

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.elremex.tv.data.SecurePoolStore
import com.elremex.tv.data.SyncMetadataStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService

/**
 * The first device consent is answered through the shadow activity, or skipped with
 * setPrepareResult(null).
 */
class StartAndVpnTest : AppTest() {
    @After
    fun bringTunnelDown() {
        // VpnManager is a process-wide object, so a tunnel left up would leak into the next test;
        // the disconnect is queued on its thread and not awaited.
        VpnManager.disconnect {}
    }

    @Test
    fun signedOutStartShowsLoginAndStoredSessionShowsHome() {
        launch()
        waitFor("Продолжить с Google")
        assertTrue(shown("Войти по email"))
        assertFalse(shown("Быстрое подключение"))

        signIn()
        // restart destroys the activity; the stored session must bring the app straight to Home.
        restart()
        waitFor("Быстрое подключение")
        assertTrue(shown("Интернет в вашем ритме"))
        assertTrue(shown("Германия"))
        assertFalse(shown("Продолжить с Google"))
    }

    @Test
    fun powerCardAsksConsentThenConnectsAndDisconnects() {
        val activity = launch()
        signIn()
        compose.onNodeWithContentDescription("Подключить VPN").performClick()
        // With a consent intent from VpnService.prepare, the click only launches the system
        // dialog, so the tunnel must still be down.
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(consent)
        assertFalse(VpnManager.status().active)
        // Delivering RESULT_OK runs the activity's consent callback, which connects the selected
        // location.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        waitFor("VPN подключён")
        // srv4101 is the first location of the account's pool.
        assertEquals("srv4101", VpnManager.status().tunnelName)
        // Under Robolectric SystemClock.elapsedRealtime follows the looper clock, so three seconds
        // here make the connection timer read 00:00:03.
        advance(3_000)
        waitFor("00:00:03")

        compose.onNodeWithContentDescription("Отключить VPN").performClick()
        waitFor("VPN отключён")
        assertFalse(VpnManager.status().active)
    }

    @Test
    fun connectSaysWhySubscriptionOrLocationIsMissing() {
        // A null prepare result means consent is already given, so the power card connects without
        // a dialog.
        ShadowVpnService.setPrepareResult(null)
        launch()
        // Boris's subscription is not usable, so connecting must be refused with a message.
        signIn(BORIS, BORIS_PASSWORD)
        compose.onNodeWithContentDescription("Подключить VPN").performClick()
        waitFor("Подписка недоступна")
        assertFalse(VpnManager.status().active)

        click("Аккаунт")
        click("Выйти из аккаунта")
        restart()
        signIn()
        // A usable session whose device the server no longer knows keeps no location.
        SyncMetadataStore(context).deviceId = 999_999L
        // Clearing the pool removes the cached locations, so only a sync could bring them back,
        // and it fails.
        SecurePoolStore(context).clear()
        restart()
        waitFor("Не удалось загрузить локации")
        compose.onNodeWithContentDescription("Подключить VPN").performClick()
        // With no location loaded there is no config to connect with.
        waitFor("Нет готовой VPN-конфигурации")
        assertFalse(VpnManager.status().active)
    }

    @Test
    fun choosingALocationOnHomeAndInLocationsReconnects() {
        ShadowVpnService.setPrepareResult(null)
        val activity = launch()
        signIn()
        compose.onNodeWithContentDescription("Подключить VPN").performClick()
        waitFor("VPN подключён")

        // The VPN thread is held, so a status poll still reports the old tunnel before the disconnect.
        val vpnThreadHeld = CountDownLatch(1)
        (field(VpnManager, "executor") as ExecutorService).execute { vpnThreadHeld.await() }
        // Choosing another location while connected starts a switch of tunnel.
        compose.onNode(hasText("Нидерланды") and hasClickAction()).performClick()
        advance(1_000)
        (field(field(activity, "state"), "worker") as ExecutorService).submit {}.get()
        // advance(0) runs what the worker posted back to the main looper without moving the clock.
        advance(0)
        // Releasing the VPN thread lets the queued disconnect and connect run in order.
        vpnThreadHeld.countDown()
        // The tunnel must end on the chosen location and the power card must take presses again.
        waitWhileTimeRuns { VpnManager.status().tunnelName == "srv4201" && powerCardEnabled() }

        click("Локации")
        waitFor("Выберите страну для подключения")
        // One card per country: Germany's two servers share one, and the unavailable Poland has none.
        assertEquals(1, compose.onAllNodesWithText("Германия").fetchSemanticsNodes().size)
        assertFalse(shown("Польша"))
        compose.onNode(hasText("Финляндия") and hasClickAction()).performClick()
        waitWhileTimeRuns { VpnManager.status().tunnelName == "srv4301" }
        assertTrue(VpnManager.status().connected)
    }

    /**
     * getDeclaredField finds only fields declared in the object's own class, not inherited ones.
     */
    private fun field(owner: Any, name: String): Any =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /** The power card takes no press while a connect or disconnect is under way. */
    private fun powerCardEnabled() = compose.onNodeWithContentDescription("Отключить VPN", useUnmergedTree = true)
        .fetchSemanticsNode().config.getOrNull(SemanticsProperties.Disabled) == null

    @Test
    fun sidebarOpensEachScreenAndBackReturnsHome() {
        val activity = launch()
        signIn()
        // Each pair is a sidebar item and a text only its screen shows.
        listOf("Локации" to "Выберите страну для подключения", "Настройки" to "Автозапуск", "Аккаунт" to "Ваш аккаунт")
            .forEach { (item, content) ->
                click(item)
                waitFor(content)
                assertFalse(shown("Быстрое подключение"))
                activity.onBackPressedDispatcher.onBackPressed()
                waitFor("Быстрое подключение")
                // Back must leave the screen, not just show Home over it.
                assertFalse(shown(content))
            }
    }
}
