/*
 * Builds the root screen of the TV app from one shared state object. It shows a spinner while
 * sign-in is being checked, the login screen when signed out, and otherwise a sidebar next to the
 * chosen destination screen. Which screen is chosen is held here as local state. Back presses send
 * the user to Home. One update helper is created here and closed when this UI leaves composition.
 * Every screen gets the same scale factor, worked out against a 1280×720 layout.
 */
package com.elremex.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import com.elremex.tv.TunoTvState
import com.elremex.tv.model.AppDestination
import com.elremex.tv.ui.components.AppSidebar
import com.elremex.tv.ui.screens.AccountScreen
import com.elremex.tv.ui.screens.HomeScreen
import com.elremex.tv.ui.screens.LoginScreen
import com.elremex.tv.ui.screens.ServersScreen
import com.elremex.tv.ui.screens.SettingsScreen
import com.elremex.tv.ui.theme.Background
import com.elremex.tv.ui.theme.BackgroundRaised
import com.elremex.tv.ui.theme.ElreMexTheme
import com.elremex.tv.ui.theme.Primary
import com.elremex.tv.update.AppUpdater

/**
 * All data is read from state, and most actions are passed down as references to its methods.
 * onConnectionToggle is the only callback passed in from outside, and it goes to the home screen
 * unchanged.
 */
@Composable
fun ElreMexApp(
    state: TunoTvState,
    onConnectionToggle: () -> Unit
) {
    ElreMexTheme {
        val context = LocalContext.current
        // remember keeps a single AppUpdater across recompositions, built on the application
        // context. DisposableEffect keyed on it closes it when the UI leaves composition or the
        // key changes.
        val updater = remember { AppUpdater(context.applicationContext) }
        DisposableEffect(updater) {
            onDispose { updater.close() }
        }
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // The smaller axis ratio wins, so the 1280×720 design always fits. For example,
            // 1280×800 dp gives min(1.0, 1.11) = 1.0, and 960×540 dp gives 0.75.
            val scale = minOf(maxWidth.value / 1280f, maxHeight.value / 720f)
            // The destination starts at Home. remember keeps it across recompositions but not
            // across activity recreation.
            var screen by remember { mutableStateOf(AppDestination.Home) }
            // Back is taken over only when signed in and away from Home. On Home or the login
            // screen the handler is off, so the default back behaviour runs.
            BackHandler(
                enabled = state.authenticated && screen != AppDestination.Home
            ) {
                screen = AppDestination.Home
            }
            val connectionStatus = state.status
            // This check must come before the authenticated check, so the spinner shows until the
            // check ends whatever authenticated holds. The return ends the lambda, so nothing else
            // is composed.
            if (state.authChecking) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.linearGradient(listOf(BackgroundRaised, Background, Background))
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = Primary)
                }
                return@BoxWithConstraints
            }
            if (!state.authenticated) {
                // Sign-in actions go straight to state methods, and the screen only shows the
                // busy, authorization and message values it is given.
                LoginScreen(
                    scale = scale,
                    busy = state.googleAuthBusy,
                    authorization = state.googleAuthorization,
                    errorMessage = state.authMessage,
                    onGoogleSignIn = state::beginGoogleSignIn,
                    onCancel = state::cancelGoogleSignIn,
                    onEmailSignIn = state::signInWithEmail
                )
                return@BoxWithConstraints
            }
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.linearGradient(listOf(BackgroundRaised, Background, Background))
                    )
            ) {
                // Picking a sidebar entry writes screen, which recomposes the when block below
                // with the new destination.
                AppSidebar(
                    selected = screen,
                    onDestinationSelected = { screen = it },
                    scale = scale
                )
                // Each destination gets weight(1f) inside the Row, so it fills whatever width the
                // sidebar leaves.
                when (screen) {
                    AppDestination.Home -> HomeScreen(
                        scale = scale,
                        active = connectionStatus.active,
                        connected = connectionStatus.connected,
                        busy = state.busy,
                        selectedProfile = state.selectedProfile,
                        profiles = state.profiles,
                        connectedAtElapsedMillis = connectionStatus.connectedAtElapsedMillis,
                        rxBytes = connectionStatus.rxBytes,
                        txBytes = connectionStatus.txBytes,
                        syncInProgress = state.syncInProgress,
                        syncMessage = state.lastSyncMessage,
                        errorMessage = state.message,
                        onConnectionToggle = onConnectionToggle,
                        onProfileSelected = state::selectProfile,
                        modifier = Modifier.weight(1f)
                    )
                    AppDestination.Locations -> ServersScreen(
                        scale = scale,
                        selectedProfile = state.selectedProfile,
                        profiles = state.profiles,
                        onProfileSelected = state::selectProfile,
                        modifier = Modifier.weight(1f)
                    )
                    // Settings gets the shared updater instead of making its own, so the updater
                    // is closed only by the DisposableEffect above.
                    AppDestination.Settings -> SettingsScreen(
                        scale = scale,
                        appUpdater = updater,
                        modifier = Modifier.weight(1f)
                    )
                    AppDestination.Account -> AccountScreen(
                        scale = scale,
                        email = state.accountEmail,
                        deviceName = state.device?.name,
                        deviceSlot = state.device?.slot,
                        subscriptionUsable = state.subscriptionUsable,
                        subscriptionExpiresAt = state.subscriptionExpiresAt,
                        syncInProgress = state.syncInProgress,
                        syncMessage = state.lastSyncMessage,
                        onRefresh = state::refresh,
                        onLogout = state::logout,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}
