/*
 * The account page and the settings page as the app shows them after sign-in.
 */
package com.elremex.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.elremex.tv.data.SecureSessionStore
import com.elremex.tv.data.SyncMetadataStore
import com.elremex.tv.data.TunoApiClient
import com.elremex.tv.data.UnauthorizedException
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Each test starts a fresh activity and signs in by email as ANNA through the login screen, so the
 * account and settings screens are reached the way a user reaches them.
 */
class AccountAndSettingsTest : AppTest() {
    @Test
    fun accountPageShowsAccountAndRefreshAsksTheServer() {
        launch()
        signIn()
        click("Аккаунт")
        // Each expected line is also the assertion's message, so a failure names the line that is
        // missing; matching is by substring, as in shown().
        listOf(ANNA, "● Подписка активна", "Доступ до 2099-12-31", "robolectric robolectric", "Слот 1")
            .forEach { assertTrue(it, shown(it)) }
        val synced = SyncMetadataStore(context).lastLocationsSyncAtMillis
        // The short sleep lets the wall clock move on, so a sync stamped by the refresh can be
        // strictly greater than the value read just before.
        Thread.sleep(5)
        click("Обновить данные")
        // waitFor idles the main looper at least once before it checks the label, which gives the
        // refresh's posted work a chance to run.
        waitFor("Обновить данные")
        assertTrue(SyncMetadataStore(context).lastLocationsSyncAtMillis > synced)
    }

    @Test
    fun logoutClearsEverythingAndTheServerRevokesTheToken() {
        launch()
        signIn()
        // The token is read before logout because logout is expected to empty the session store.
        val token = SecureSessionStore(context).load()!!.accessToken
        click("Аккаунт")
        click("Выйти из аккаунта")
        waitFor("Продолжить с Google")
        assertSessionForgotten()
        val api = TunoApiClient("https://vpn-api.example/api/mobile")
        // The old token is retried until the server answers UnauthorizedException, within
        // waitUntil's 15 seconds, so revocation on the server is checked and not just the local
        // wipe.
        waitUntil { runCatching { api.account(token) }.exceptionOrNull() is UnauthorizedException }
    }

    @Test
    fun eachSettingsToggleFlips() {
        val activity = launch()
        signIn()
        click("Настройки")
        waitFor("Автозапуск")
        // Each toggle is pressed twice: the track colour must change after the first press and
        // come back to the first colour after the second.
        listOf("Автозапуск", "Автовыбор лучшего сервера", "Уведомления").forEach { title ->
            val row = compose.onNode(hasText(title) and hasClickAction())
            val on = trackColour(activity, row.fetchSemanticsNode().boundsInRoot)
            row.performClick()
            compose.waitForIdle()
            val off = trackColour(activity, row.fetchSemanticsNode().boundsInRoot)
            assertNotEquals(title, on, off)
            row.performClick()
            compose.waitForIdle()
            assertTrue(title, on == trackColour(activity, row.fetchSemanticsNode().boundsInRoot))
        }
    }

    /** The colour of the toggle's track at its left end, where the thumb never is (mdpi: 1dp = 1px). */
    private fun trackColour(activity: MainActivity, card: androidx.compose.ui.geometry.Rect): Int {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Worked example: a row whose right edge is at 1200 px and centre at 300 px is sampled at
        // (1130, 300).
        return bitmap.getPixel((card.right - 20 - 50).toInt(), card.center.y.toInt())
    }
}
