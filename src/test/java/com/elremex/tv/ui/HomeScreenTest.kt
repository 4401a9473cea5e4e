/*
 * A rule the Home screen carries that the app tests, whose tunnel moves no bytes, do not reach: how
 * byte counts are written.
 */
package com.elremex.tv.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.elremex.tv.ui.screens.HomeScreen
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
class HomeScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun byteCountsUseBinaryUnitsWithARussianDecimalComma() {
        compose.setContent {
            HomeScreen(
                scale = 1f, active = false, connected = false, busy = false, selectedProfile = null,
                profiles = emptyList(), connectedAtElapsedMillis = null, rxBytes = 1_536, txBytes = 3L shl 50,
                syncInProgress = false, syncMessage = "", errorMessage = null, onConnectionToggle = {}, onProfileSelected = {},
            )
        }
        compose.onNodeWithText("1,5 КБ").assertExists()
        compose.onNodeWithText("3072,0 ТБ").assertExists()
    }
}
