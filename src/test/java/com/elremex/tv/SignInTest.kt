/*
 * Sign-in through the login screen against the stand-in: by email and password, and by Google's
 * device code, which the user approves on another device.
 */
package com.elremex.tv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import com.elremex.stubs.StandInServer
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Each test starts on the login screen of a fresh launch.
 */
class SignInTest : AppTest() {
    @After
    fun restoreCodeLifetime() {
        // The code lifetime is kept by the server object, not by the test, so it is put back to
        // 600 seconds after every test.
        StandInServer.googleCodeSeconds = 600
    }

    /**
     * hasText matches the whole text by default, so the button labelled "Войти по email" does not
     * match the confirm button.
     */
    private val confirm get() = compose.onNode(hasText("Войти") and hasClickAction())

    @Test
    fun emailSignInNeedsAddressAndPasswordAndShowsServerRefusal() {
        launch()
        // An address with no @ keeps the confirm button disabled even with a valid password.
        typeEmailSignIn("anna.example.com", ANNA_PASSWORD)
        confirm.assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Email")).performTextReplacement(ANNA)
        // A password of one space counts as missing, so the button stays disabled.
        compose.onNode(hasSetTextAction() and hasText("Пароль")).performTextReplacement(" ")
        confirm.assertIsNotEnabled()

        compose.onNode(hasSetTextAction() and hasText("Пароль")).performTextReplacement("wrong")
        // Any non-blank password enables the button; only the server judges it.
        confirm.assertIsEnabled()
        click("Войти")
        waitFor("Неверный email или пароль")
        // After the refusal the app must still be on the login screen.
        assertFalse(shown("Быстрое подключение"))

        compose.onNode(hasSetTextAction() and hasText("Пароль")).performTextReplacement(ANNA_PASSWORD)
        click("Войти")
        // With the right password the same form signs in and the locations load.
        waitUntil { shown("Финляндия") }
        assertTrue(shown("Германия") && shown("Нидерланды") && shown("Главная"))
    }

    @Test
    fun googleCodeApprovedOnAnotherDeviceSignsIn() {
        launch()
        click("Продолжить с Google")
        // The device URL on screen means the code screen is up and polling has begun.
        waitFor("www.google.com/device")
        approve(userCode(), ANNA)
        // Moving the looper's clock by five seconds runs the app's delayed poll, which now finds
        // the approval.
        advance(5_000)
        waitUntil { shown("Финляндия") }
        assertFalse(shown("Вход через Google"))
    }

    @Test
    fun cancelAndBackEndTheGoogleFlow() {
        val activity = launch()
        click("Продолжить с Google")
        waitFor("www.google.com/device")
        click("Отмена")
        waitUntil { !shown("www.google.com/device") }
        // Cancelling must also re-enable the Google button, so a new flow can start.
        compose.onNode(hasText("Продолжить с Google") and hasClickAction()).assertIsEnabled()

        click("Продолжить с Google")
        waitFor("www.google.com/device")
        val code = userCode()
        // Back is the second way to leave the code screen; the code is kept to approve afterwards.
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { !shown("www.google.com/device") }
        // An approval after the flow ended signs nobody in.
        approve(code, ANNA)
        // Ten seconds on the looper's clock give any poll still scheduled time to run; the login
        // screen must remain.
        advance(10_000)
        assertTrue(shown("Продолжить с Google"))
    }

    @Test
    fun expiredGoogleCodeShowsItsMessage() {
        StandInServer.googleCodeSeconds = 1
        launch()
        click("Продолжить с Google")
        waitFor("www.google.com/device")
        // The one-second lifetime is waited out in real time, because advance only moves the main
        // looper's clock.
        Thread.sleep(1_100)
        advance(5_000)
        waitFor("Код Google истёк. Запустите вход ещё раз.")
        assertFalse(shown("www.google.com/device"))
    }

    /**
     * Text split across several pieces is joined before matching; single fails unless exactly one
     * text looks like ABCD-EFGH.
     */
    private fun userCode(): String = compose.onAllNodesWithText("-", substring = true).fetchSemanticsNodes()
        .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") }
        .single { Regex("[A-Z]{4}-[A-Z]{4}").matches(it) }

    /** What the user does on the phone: confirms the code with their Google account. */
    private fun approve(code: String, email: String) {
        val connection = URL("https://vpn-api.example/stand-in/google/approve").openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("""{"user_code":"$code","email":"$email"}""".toByteArray()) }
        // A refused approval fails the test at once instead of as a later timeout.
        assertEquals(200, connection.responseCode)
    }
}
