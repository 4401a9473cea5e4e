/*
 * Draws the TV home screen of the VPN client from state passed in by the caller, and reports
 * presses back only through onConnectionToggle and onProfileSelected. The three flags active,
 * connected and busy together pick one of three states: connected, idle, or in progress. Each
 * text, colour, icon and spinner on the main card follows that state. A ticking connection timer
 * comes from a produceState coroutine, and byte counters are formatted by formatBytes. Below the
 * card sit a carousel of one profile per country and a fixed row of benefit labels.
 */
package com.elremex.tv.ui.screens

import android.os.SystemClock
import androidx.compose.animation.animateColorAsState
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.elremex.tv.model.VpnProfile
import com.elremex.tv.ui.components.PageHeader
import com.elremex.tv.ui.components.ServerCarousel
import com.elremex.tv.ui.components.TvFocusableCard
import com.elremex.tv.ui.theme.Error
import com.elremex.tv.ui.theme.OnPrimary
import com.elremex.tv.ui.theme.Primary
import com.elremex.tv.ui.theme.Surface
import com.elremex.tv.ui.theme.TextPrimary
import com.elremex.tv.ui.theme.TextSecondary
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Every dp and sp size is multiplied by scale, so the whole layout grows or shrinks as one. The
 * screen keeps no state of its own apart from the timer and the animated card colour.
 */
@Composable
fun HomeScreen(
    scale: Float,
    active: Boolean,
    connected: Boolean,
    busy: Boolean,
    selectedProfile: VpnProfile?,
    profiles: List<VpnProfile>,
    connectedAtElapsedMillis: Long?,
    rxBytes: Long,
    txBytes: Long,
    syncInProgress: Boolean,
    syncMessage: String,
    errorMessage: String?,
    onConnectionToggle: () -> Unit,
    onProfileSelected: (VpnProfile) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keeps the first profile for each country, keyed by countryCode or by the country name when
    // the code is blank. For example, two profiles with code "DE" become one entry, and the list
    // order decides which one stays.
    val quickProfiles = profiles.distinctBy { it.countryCode.ifBlank { it.country } }
    // Keyed on both inputs, so a connect, a disconnect or a new start time cancels the running
    // loop and starts a fresh one. When there is no connection the producer returns at once and
    // leaves the value untouched.
    val elapsedSeconds by produceState(0L, connected, connectedAtElapsedMillis) {
        if (!connected || connectedAtElapsedMillis == null) return@produceState
        while (true) {
            // elapsedRealtime is monotonic and keeps counting through deep sleep, so wall-clock
            // changes don't skew the timer. A start time in the future is clamped to zero.
            val elapsed = (SystemClock.elapsedRealtime() - connectedAtElapsedMillis).coerceAtLeast(0)
            // Worked example: elapsed = 2350 ms gives value 2, and the delay is then 1000 - 350 =
            // 650 ms, so the next tick lands at 3000 ms.
            value = elapsed / 1000
            // Wake up on the next whole-second boundary
            delay(1_000 - elapsed % 1_000)
        }
    }
    // Fades the card between Surface and Primary instead of switching at once when the connection
    // state flips.
    val cardColor by animateColorAsState(
        targetValue = if (connected) Primary else Surface,
        label = "tv-connection",
    )
    // While connected the card is filled with Primary, so text switches to OnPrimary to stay
    // readable on it.
    val labelColor = if (connected) OnPrimary else TextPrimary
    val captionColor = if (connected) OnPrimary.copy(alpha = .8f) else TextSecondary

    Column(
        modifier
            .fillMaxHeight()
            .padding(
                start = 38.dp * scale,
                top = 42.dp * scale,
                end = 64.dp * scale,
                bottom = 38.dp * scale,
            ),
    ) {
        PageHeader("Главная", scale)
        Spacer(Modifier.height(22.dp * scale))

        Row(
            Modifier
                .fillMaxWidth()
                .height(292.dp * scale)
                .background(cardColor, RoundedCornerShape(29.dp * scale))
                .padding(horizontal = 28.dp * scale, vertical = 24.dp * scale),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // connected is checked first, so a busy but connected session still reads as
                // protected. Idle means neither active nor busy, and every other mix counts as in
                // progress.
                Text(
                    when {
                        connected -> "● Соединение защищено"
                        !active && !busy -> "● Готов к подключению"
                        else -> "Устанавливаем соединение"
                    },
                    color = captionColor,
                    fontSize = 15f.sp * scale,
                )
                Spacer(Modifier.height(18.dp * scale))
                TvFocusableCard(
                    onClick = onConnectionToggle,
                    modifier = Modifier
                        .size(102.dp * scale)
                        .semantics {
                            // Follows active rather than connected, so while a connection is still
                            // being set up the button is announced as the one that disconnects.
                            contentDescription = if (active) "Отключить VPN" else "Подключить VPN"
                        },
                    cornerRadius = 100.dp,
                    selected = false,
                    enabled = !busy,
                    containerColor = if (connected) OnPrimary else Primary,
                ) { _ ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // && binds tighter than ||, so the spinner shows when busy, or when a
                        // session is active but not yet connected. Otherwise the power icon shows.
                        if (busy || active && !connected) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(44.dp * scale),
                                color = if (connected) Primary else OnPrimary,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Icon(
                                Icons.Outlined.PowerSettingsNew,
                                null,
                                Modifier.size(44.dp * scale),
                                tint = if (connected) Primary else OnPrimary,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(16.dp * scale))
                Text(
                    when {
                        connected -> "VPN подключён"
                        !active && !busy -> "VPN отключён"
                        else -> "Подключение…"
                    },
                    color = labelColor,
                    fontSize = 26f.sp * scale,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(7.dp * scale))
                Text(
                    when {
                        // Splits the seconds into hours, minutes and seconds, e.g. 3725 becomes
                        // 01:02:05. Hours are not wrapped, so 100 hours or more prints three
                        // digits.
                        connected -> "%02d:%02d:%02d".format(
                            elapsedSeconds / 3_600,
                            elapsedSeconds / 60 % 60,
                            elapsedSeconds % 60,
                        )
                        !active && !busy -> "Нажмите, чтобы подключиться"
                        else -> "Ожидаем ответ сервера"
                    },
                    color = captionColor,
                    fontSize = 14f.sp * scale,
                )
            }

            Spacer(Modifier.width(28.dp * scale))
            Box(Modifier.fillMaxHeight().width(1.dp).background(labelColor.copy(.15f)))
            Column(
                Modifier.weight(1.45f).padding(start = 30.dp * scale),
                verticalArrangement = Arrangement.spacedBy(16.dp * scale),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to a neutral symbol, and the country line below falls back to a
                    // prompt, when no profile is selected.
                    Text(selectedProfile?.flag ?: "◎", fontSize = 46f.sp * scale)
                    Spacer(Modifier.width(18.dp * scale))
                    Column {
                        Text(
                            selectedProfile?.country ?: "Выберите локацию",
                            color = labelColor,
                            fontSize = 30f.sp * scale,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                        )
                        // Prints an empty line when there is no selection, which keeps the height
                        // of the header steady.
                        Text(selectedProfile?.city.orEmpty(), color = captionColor, fontSize = 17f.sp * scale)
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(38.dp * scale),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column {
                        Text("↓ Получено", color = captionColor, fontSize = 14f.sp * scale)
                        Text(rxBytes.formatBytes(), color = labelColor, fontSize = 28f.sp * scale)
                    }
                    Column {
                        Text("↑ Отправлено", color = captionColor, fontSize = 14f.sp * scale)
                        Text(txBytes.formatBytes(), color = labelColor, fontSize = 28f.sp * scale)
                    }
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(labelColor.copy(.15f)))
                // An error replaces the default footer. It is drawn in the error colour only when
                // disconnected; while connected it uses the normal caption colour.
                Text(
                    errorMessage ?: "Защищённое соединение · AmneziaWG",
                    color = if (errorMessage != null && !connected) Error else captionColor,
                    fontSize = 13f.sp * scale,
                    maxLines = 2,
                )
            }
        }

        Row(
            Modifier.padding(top = 24.dp * scale, bottom = 14.dp * scale),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Быстрое подключение", color = TextPrimary, fontSize = 21f.sp * scale)
            Spacer(Modifier.weight(1f))
            // Shows a small spinner beside the section title while profile sync runs. It does not
            // hide the carousel.
            if (syncInProgress) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp * scale),
                    color = Primary,
                    strokeWidth = 2.dp,
                )
            }
        }
        // With no profiles to show, the caller's sync status text takes the carousel's place.
        if (quickProfiles.isEmpty()) {
            Text(
                syncMessage,
                color = TextSecondary,
                fontSize = 16f.sp * scale,
            )
        } else {
            // Receives the per-country list, not the full profiles list. The selection callback
            // goes straight through to the caller.
            ServerCarousel(
                profiles = quickProfiles,
                selectedProfile = selectedProfile,
                onProfileSelected = onProfileSelected,
                scale = scale,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(139.dp * scale),
            )
        }

        // Takes the remaining height, so the benefits row is pinned to the bottom of the column.
        Spacer(Modifier.weight(1f))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Benefit(Icons.Outlined.Language, "Большое покрытие", scale)
            Benefit(Icons.Outlined.Shield, "Защищённое соединение", scale)
            Benefit(Icons.Outlined.Bolt, "Стабильные протоколы", scale)
        }
    }
}

/**
 * Draws one icon-and-label pair for the bottom row, sized by the same scale factor.
 */
@Composable
private fun Benefit(icon: ImageVector, title: String, scale: Float) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(19.dp * scale), tint = Primary.copy(.7f))
        Spacer(Modifier.width(9.dp * scale))
        Text(title, color = TextSecondary, fontSize = 13f.sp * scale)
    }
}

/**
 * Turns a byte count into a short text in binary units, using the Russian unit labels held in
 * units.
 */
private fun Long.formatBytes(): String {
    val units = arrayOf("Б", "КБ", "МБ", "ГБ", "ТБ")
    // Negative counts are shown as zero bytes.
    var value = coerceAtLeast(0).toDouble()
    var unit = 0
    // Divides by 1024 until the value drops below 1024 or the largest unit is reached. Past that
    // point the number keeps growing instead of moving to a new unit.
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit += 1
    }
    // Plain bytes print as a whole number. Larger units get one decimal digit in the Russian
    // locale, so 1536 bytes prints as "1,5 КБ" with a decimal comma.
    return if (unit == 0) "${value.toLong()} Б" else "%.1f %s".format(Locale.forLanguageTag("ru"), value, units[unit])
}
