/*
 * Draws the TV sign-in screen and passes its three ways out to the caller: starting Google device
 * sign-in, cancelling, and email sign-in. The screen holds no sign-in state of its own. The busy,
 * authorization and errorMessage inputs from the caller decide which cards are enabled, which
 * panel fills the right side and where focus lands. While authorization is null the right side
 * shows a static illustration; once it is set, that side shows the verification address and user
 * code with a spinner and a cancel card. Email entry lives in a dialog whose open flag is the only
 * screen-level state kept here, and every size is multiplied by scale.
 */
package com.elremex.tv.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.elremex.tv.R
import com.elremex.tv.data.GoogleDeviceAuthorization
import com.elremex.tv.ui.components.CurrentTime
import com.elremex.tv.ui.components.TunoLogo
import com.elremex.tv.ui.components.TvFocusableCard
import com.elremex.tv.ui.theme.*

@Composable
fun LoginScreen(
    scale: Float,
    busy: Boolean,
    authorization: GoogleDeviceAuthorization?,
    errorMessage: String?,
    onGoogleSignIn: () -> Unit,
    onCancel: () -> Unit,
    onEmailSignIn: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both requesters are remembered so that the instance handed to each card is the same one the
    // focus effect calls later, across recompositions.
    val googleFocusRequester = remember { FocusRequester() }
    val cancelFocusRequester = remember { FocusRequester() }
    // rememberSaveable keeps the dialog open across configuration change or activity recreation.
    var showEmailLogin by rememberSaveable { mutableStateOf(false) }

    // Move focus to the relevant button unless the email dialog is open.
    LaunchedEffect(authorization, busy, showEmailLogin) {
        // The effect reruns whenever authorization, busy or the dialog flag changes. After Google
        // is pressed, busy turns true with no authorization, and no focus is requested while the
        // Google card is disabled. When an authorization arrives, focus moves to the cancel card.
        // When both are cleared, focus returns to the Google card.
        if (!showEmailLogin) {
            if (authorization != null) {
                cancelFocusRequester.requestFocus()
            } else if (!busy) {
                googleFocusRequester.requestFocus()
            }
        }
    }
    // Back is intercepted only while a Google code is pending or a request is in flight, and then
    // becomes onCancel. When the screen is idle, back falls through to whatever handler sits
    // beneath this screen.
    BackHandler(enabled = authorization != null || busy) {
        onCancel()
    }

    // The root box layers the two-column row and a clock pinned to the top-right corner over the
    // full screen.
    Box(modifier = modifier.fillMaxSize().background(Background)) {
        // All spacing scales linearly. With scale 1.5 the side padding is 108dp and the gap
        // between columns is 102dp.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 72.dp * scale, top = 52.dp * scale, end = 72.dp * scale, bottom = 50.dp * scale),
            horizontalArrangement = Arrangement.spacedBy(68.dp * scale),
            verticalAlignment = Alignment.Top,
        ) {
            // The left column is fixed at 480dp times scale and fills the height, so the weighted
            // spacer further down can push the footer line to the bottom.
            Column(
                modifier = Modifier.width(480.dp * scale).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TunoLogo(scale)
                Spacer(Modifier.height(65.dp * scale))
                // Font metrics scale too. At scale 1.5 this text is 79.5sp, with -2.7sp letter
                // spacing and a 90sp line height.
                Text(
                    text = "Интернет\nв вашем ритме.",
                    color = TextPrimary,
                    fontSize = (53 * scale).sp,
                    letterSpacing = (scale * -1.8).sp,
                    lineHeight = (60 * scale).sp,
                )
                Spacer(Modifier.height(19.dp * scale))
                Text(
                    text = "Войдите, чтобы подключить VPN\nи управлять своими устройствами.",
                    color = TextSecondary,
                    fontSize = (21 * scale).sp,
                    lineHeight = (33 * scale).sp,
                )
                Spacer(Modifier.height(35.dp * scale))
                // The Google card is disabled while busy, so a second request cannot be started
                // from it while one is running. It is also the card the effect focuses when idle.
                TvFocusableCard(
                    onClick = onGoogleSignIn,
                    modifier = Modifier.width(350.dp * scale).height(60.dp * scale),
                    cornerRadius = 16.dp * scale,
                    containerColor = TextPrimary,
                    focusRequester = googleFocusRequester,
                    enabled = !busy,
                ) { _ ->
                    Row(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 21.dp * scale),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The spinner and the connecting label show only between starting the
                        // request and receiving an authorization. Once the code is on screen, this
                        // card goes back to its logo even if busy stays true.
                        if (busy && authorization == null) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(25.dp * scale),
                                color = OnPrimary,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            // Color.Unspecified leaves the drawable's own colors untinted.
                            Icon(
                                painter = painterResource(R.drawable.ic_google),
                                contentDescription = null,
                                modifier = Modifier.size(25.dp * scale),
                                tint = Color.Unspecified,
                            )
                        }
                        Spacer(Modifier.width(15.dp * scale))
                        Text(
                            text = if (busy && authorization == null) {
                                "Подключение к Google…"
                            } else {
                                "Продолжить с Google"
                            },
                            color = OnPrimary,
                            fontSize = (18 * scale).sp,
                        )
                    }
                }
                Spacer(Modifier.height(15.dp * scale))
                // This card only opens the dialog and never calls the caller. Email sign-in starts
                // only from the dialog's confirm button.
                TvFocusableCard(
                    onClick = { showEmailLogin = true },
                    modifier = Modifier.width(350.dp * scale).height(60.dp * scale),
                    cornerRadius = 16.dp * scale,
                    enabled = !busy,
                ) { _ ->
                    Row(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 21.dp * scale),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Email,
                            contentDescription = null,
                            modifier = Modifier.size(23.dp * scale),
                            tint = TextSecondary,
                        )
                        Spacer(Modifier.width(15.dp * scale))
                        Text(
                            text = "Войти по email",
                            color = TextSecondary,
                            fontSize = (18 * scale).sp,
                        )
                    }
                }
                // A null or blank message renders nothing, not even the spacer, so the layout does
                // not shift. maxLines caps long messages at three lines.
                if (!errorMessage.isNullOrBlank()) {
                    Spacer(Modifier.height(15.dp * scale))
                    Text(
                        text = errorMessage,
                        color = Error,
                        fontSize = (15 * scale).sp,
                        maxLines = 3,
                    )
                }
                // The weighted spacer takes the leftover height inside the full-height column,
                // which pins the footer line to the bottom.
                Spacer(Modifier.weight(1f))
                Text(
                    text = "Один аккаунт для всех ваших устройств",
                    color = TextSecondary,
                    fontSize = (15 * scale).sp,
                )
            }
            // The right side takes all the width left after the fixed column and the gap, and
            // centers whichever panel applies.
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                contentAlignment = Alignment.Center,
            ) {
                // A null authorization means no device code has been received yet, so the static
                // illustration is shown. Otherwise the code panel replaces it.
                if (authorization == null) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(450.dp * scale)
                            .background(PrimarySoft, RoundedCornerShape(50.dp * scale)),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_nimsy_wing),
                            contentDescription = null,
                            modifier = Modifier.size(250.dp * scale),
                            tint = Primary,
                        )
                        Spacer(Modifier.height(27.dp * scale))
                        Text(
                            text = "Свобода быть собой.",
                            color = Primary,
                            fontSize = (18 * scale).sp,
                        )
                    }
                } else {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Surface, RoundedCornerShape(30.dp * scale))
                            .padding(32.dp * scale),
                        verticalArrangement = Arrangement.spacedBy(18.dp * scale),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("Вход через Google", color = TextPrimary, fontSize = (27 * scale).sp)
                        Text("Откройте на телефоне или компьютере", color = TextSecondary, fontSize = (18 * scale).sp)
                        Text(
                            text = authorization.verificationUrl.removePrefix("https://"),
                            color = Primary,
                            fontSize = (25 * scale).sp,
                        )
                        Text("И введите код", color = TextSecondary, fontSize = (17 * scale).sp)
                        // The user code is shown unmodified, in a large font with wide letter
                        // spacing, on a raised background.
                        Text(
                            text = authorization.userCode,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(SurfaceRaised, RoundedCornerShape(16.dp * scale))
                                .padding(18.dp * scale),
                            color = TextPrimary,
                            fontSize = (36 * scale).sp,
                            fontWeight = FontWeight.Medium,
                            letterSpacing = (3 * scale).sp,
                        )
                        // The spinner is only a waiting cue, because this screen does not poll.
                        // The panel changes only when the caller clears or replaces authorization.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp * scale),
                                color = Primary,
                                strokeWidth = 2.dp,
                            )
                            Spacer(Modifier.width(10.dp * scale))
                            Text(
                                "Ожидаем подтверждение…",
                                color = TextSecondary,
                                fontSize = (16 * scale).sp,
                            )
                        }
                        // The cancel card has no enabled flag, so it stays usable while busy. It
                        // is also the focus target the effect picks whenever an authorization is
                        // present.
                        TvFocusableCard(
                            onClick = onCancel,
                            modifier = Modifier.fillMaxWidth().height(59.dp * scale),
                            focusRequester = cancelFocusRequester,
                        ) { _ ->
                            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                                Text("Отмена", color = TextPrimary, fontSize = (18 * scale).sp)
                            }
                        }
                    }
                }
            }
        }
        // The clock sits in the root box rather than in the row, so it overlays the top-right
        // corner regardless of the column layout.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 52.dp * scale, end = 64.dp * scale),
        ) { CurrentTime(scale) }
    }
    // The dialog is composed only while the flag is set. Its remembered field state leaves
    // composition when the flag clears, so reopening the dialog starts with empty fields.
    if (showEmailLogin) {
        var email by rememberSaveable { mutableStateOf("") }
        // The password uses plain remember, so unlike the email it is not written into saved
        // instance state and is lost on recreation.
        var password by remember { mutableStateOf("") }
        val emailFocusRequester = remember { FocusRequester() }
        // An outside tap or back closes the dialog only when not busy. Closing also calls
        // onCancel, the same callback the Google cancel card uses. Confirm is enabled only when
        // idle, the email contains an @ and the password is not blank. The email is trimmed before
        // sending, while the password is passed exactly as typed. For example, " a@b " with
        // password "x" enables confirm and sends "a@b".
        AlertDialog(
            onDismissRequest = { if (!busy) { showEmailLogin = false; onCancel() } },
            containerColor = Surface,
            confirmButton = {
                TextButton(
                    enabled = !busy && email.contains('@') && password.isNotBlank(),
                    onClick = { onEmailSignIn(email.trim(), password) },
                ) { Text(if (busy) "Вход…" else "Войти", color = Primary) }
            },
            dismissButton = {
                TextButton(onClick = { showEmailLogin = false; onCancel() }, enabled = !busy) {
                    // The dismiss button shares the busy guard with outside taps, so a request in
                    // flight cannot be abandoned from the dialog.
                    Text("Отмена")
                }
            },
            title = { Text("Вход по email") },
            text = {
                val fieldColors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextPrimary, unfocusedTextColor = TextPrimary,
                    cursorColor = Primary, focusedBorderColor = Primary,
                    unfocusedBorderColor = Outline,
                    focusedLabelColor = Primary, unfocusedLabelColor = TextSecondary,
                )
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Both fields are disabled while busy, so the values cannot change during a
                    // request. The email field carries the requester that the dialog's own effect
                    // focuses.
                    OutlinedTextField(
                        value = email, onValueChange = { email = it },
                        modifier = Modifier.focusRequester(emailFocusRequester),
                        enabled = !busy, singleLine = true,
                        label = { Text("Email") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        colors = fieldColors,
                    )
                    // Runs once each time the dialog opens, to place focus in the email field. It
                    // sits in the dialog's own composition, so the field's requester is attached.
                    LaunchedEffect(Unit) {
                        emailFocusRequester.requestFocus()
                    }
                    // PasswordVisualTransformation masks only the display. The state and the value
                    // onEmailSignIn receives are the plain text.
                    OutlinedTextField(
                        value = password, onValueChange = { password = it },
                        enabled = !busy, singleLine = true,
                        label = { Text("Пароль") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        colors = fieldColors,
                    )
                    // The same errorMessage also shows under the cards behind the dialog, so an
                    // email failure appears in both places.
                    if (!errorMessage.isNullOrBlank()) {
                        Text(errorMessage, color = Error)
                    }
                }
            },
        )
    }
}
