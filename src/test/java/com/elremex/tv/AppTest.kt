/*
 * Shared steps of the app tests: each test runs MainActivity as the app joins it, on a 720p TV, against
 * the stand-in API and update server (stubs/host), which runs in the test's JVM. (At 960x540dp, under
 * Robolectric, a material3 AlertDialog holding text fields never lets Compose go idle.)
 */
package com.elremex.tv

import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.elremex.stubs.StandInServer
import com.elremex.tv.data.SecurePoolStore
import com.elremex.tv.data.SecureSessionStore
import com.elremex.tv.data.SyncMetadataStore
import java.time.Duration
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val context: android.content.Context get() = ApplicationProvider.getApplicationContext()
    lateinit var controller: ActivityController<MainActivity>

    @Before
    fun startStandIn() {
        StandInServer.start()
        // A device has an ANDROID_ID, which the server keys its device registrations on.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5e7a1d0c9b8f4a21")
    }

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get()
    }

    /** Closes the app and starts it again, as after a reboot of the TV. */
    fun restart(): MainActivity {
        controller.pause().stop().destroy()
        return launch()
    }

    fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String) = waitUntil { shown(text) }

    /** Waits for the condition, printing what the screen shows if it never holds. */
    fun waitUntil(condition: () -> Boolean) = try {
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()
        }
    } catch (error: Throwable) {
        println(compose.onAllNodes(isRoot()).printToString(maxDepth = 99))
        throw error
    }

    /** Waits for the condition while the main looper's clock runs on, for delayed steps posted meanwhile. */
    fun waitWhileTimeRuns(condition: () -> Boolean) = waitUntil {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** Lets the main looper's clock run on, for the app's delayed steps. */
    fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.waitForIdle()
    }

    fun typeEmailSignIn(email: String, password: String) {
        click("Войти по email")
        compose.onNode(hasSetTextAction() and hasText("Email")).performTextInput(email)
        compose.onNode(hasSetTextAction() and hasText("Пароль")).performTextInput(password)
    }

    /** Signs in by email through the login screen and waits for the locations to load. */
    fun signIn(email: String = ANNA, password: String = ANNA_PASSWORD) {
        typeEmailSignIn(email, password)
        click("Войти")
        waitUntil { shown("Быстрое подключение") && !shown("Обновление доступных локаций") }
    }

    /** The app keeps no session, location or device of the account it left. */
    fun assertSessionForgotten() {
        assertNull(SecureSessionStore(context).load())
        assertTrue(SecurePoolStore(context).load().isEmpty())
        assertNull(SyncMetadataStore(context).deviceId)
    }

    companion object {
        const val ANNA = "anna@example.com"
        const val ANNA_PASSWORD = "tv-demo-1"
        const val BORIS = "boris@example.com"
        const val BORIS_PASSWORD = "tv-demo-2"
    }
}
