/*
 * Renders a TV settings page with three on/off preference cards and one card that drives the app
 * updater. The preference values live only in remembered composition state, so they reset when the
 * screen leaves composition, and no code here reads them except the rows themselves. The update
 * card reads the updater's current state and maps it to description text, an enabled flag and a
 * progress bar. Its clicks either start a fresh check or resume a pending installation. When the
 * state becomes PermissionRequired, an effect opens the system permission settings screen, and the
 * result callback resumes installation. Every dimension and font size is multiplied by scale, so
 * the whole layout resizes uniformly.
 */
package com.elremex.tv.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.elremex.tv.ui.components.PageHeader
import com.elremex.tv.ui.components.TvFocusableCard
import com.elremex.tv.ui.theme.Error
import com.elremex.tv.ui.theme.IconColor
import com.elremex.tv.ui.theme.Primary
import com.elremex.tv.ui.theme.SurfaceFocused
import com.elremex.tv.ui.theme.TextPrimary
import com.elremex.tv.ui.theme.TextSecondary
import com.elremex.tv.update.AppUpdater
import com.elremex.tv.update.UpdateState

@Composable
fun SettingsScreen(scale: Float, appUpdater: AppUpdater, modifier: Modifier = Modifier) {
    // Each preference starts at true and is held with remember rather than saved state, so a
    // change only flips this value and recomposes its row.
    val autostart = remember { mutableStateOf(true) }
    val autoServer = remember { mutableStateOf(true) }
    val notifications = remember { mutableStateOf(true) }
    // The state is read once per composition and shared by the permission effect and the update
    // row, so both act on the same value.
    val updateState = appUpdater.state

    // The launcher has to be registered during composition before it can be launched. Its onResult
    // ignores the activity result and always calls continueInstallation once the settings screen
    // returns.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { appUpdater.continueInstallation() }
    )
    // Keyed on updateState, so the effect reruns only when the state changes. The settings intent
    // therefore opens once per entry into PermissionRequired, not on every recomposition.
    LaunchedEffect(updateState) {
        if (updateState is UpdateState.PermissionRequired) {
            permissionLauncher.launch(appUpdater.permissionSettingsIntent())
        }
    }

    // All padding scales together; for example, at scale 1.5 the top padding becomes 63dp and the
    // end padding 96dp.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .padding(
                start = 38.dp * scale,
                top = 42.dp * scale,
                end = 64.dp * scale,
                bottom = 38.dp * scale
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PageHeader(
            title = "Настройки",
            scale = scale
        )

        Spacer(modifier = Modifier.height(26.dp * scale))

        // A click anywhere on the card passes the negated value to onValueChanged. The three
        // preference rows share this pattern and are separated by 16dp spacers, also scaled.
        SettingRow(
            title = "Автозапуск",
            description = "Запускать Nimsy при включении устройства",
            icon = Icons.Rounded.PowerSettingsNew,
            value = autostart.value,
            onValueChanged = { autostart.value = it },
            scale = scale
        )

        Spacer(modifier = Modifier.height(16.dp * scale))

        SettingRow(
            title = "Автовыбор лучшего сервера",
            description = "Автоматически подключаться к самому быстрому серверу",
            icon = Icons.Rounded.Dns,
            value = autoServer.value,
            onValueChanged = { autoServer.value = it },
            scale = scale
        )

        Spacer(modifier = Modifier.height(16.dp * scale))

        SettingRow(
            title = "Уведомления",
            description = "Показывать уведомления о подключении и важных событиях",
            icon = Icons.Rounded.NotificationsNone,
            value = notifications.value,
            onValueChanged = { notifications.value = it },
            scale = scale
        )

        Spacer(modifier = Modifier.height(16.dp * scale))

        // The version name is fetched again on every recomposition. The two callbacks are bound
        // function references, so the row reaches the updater only through them.
        UpdateRow(
            state = updateState,
            currentVersionName = appUpdater.getCurrentVersionName(),
            onCheck = appUpdater::checkAndInstall,
            onContinueInstallation = appUpdater::continueInstallation,
            scale = scale
        )
    }
}

/**
 * Converts an UpdateState into the presentation values that ActionRow takes. The when that builds
 * the description is used as an expression and must be exhaustive, so a new UpdateState variant
 * needs a branch there.
 */
@Composable
private fun UpdateRow(
    state: UpdateState,
    currentVersionName: String,
    onCheck: () -> Unit,
    onContinueInstallation: () -> Unit,
    scale: Float
) {
    // The safe cast yields null for every state that is not Downloading, and the lines below use
    // that null to mean "not downloading".
    val downloading = state as? UpdateState.Downloading
    // Percent may be null, and null progress selects the indeterminate bar. A known percent is
    // clamped to 0..100 and then turned into a fraction: 42 becomes 0.42, 150 becomes 1.0, and -5
    // becomes 0.0.
    val progress = downloading?.percent?.coerceIn(0, 100)?.div(100f)
    // For Downloading, the text includes the percent when it is known and an ellipsis form
    // otherwise. Error shows the updater's message as is.
    val description = when (state) {
        UpdateState.Idle -> "Установлена версия $currentVersionName. Нажмите, чтобы проверить обновления"
        UpdateState.Checking -> "Проверяем актуальную версию…"
        is UpdateState.UpToDate -> "Установлена актуальная версия ${state.versionName}"
        is UpdateState.Downloading -> state.percent
            ?.let { "Загружаем версию ${state.versionName}: $it%" }
            ?: "Загружаем версию ${state.versionName}…"
        is UpdateState.PermissionRequired -> "Разрешите установку из Nimsy для версии ${state.versionName}"
        is UpdateState.AwaitingInstallation -> "Подтвердите установку версии ${state.versionName} в системном окне"
        is UpdateState.Error -> state.message
    }
    // The card is marked disabled only while checking or downloading. Every other state, including
    // Error, stays clickable.
    val enabled = state !is UpdateState.Checking && downloading == null
    // Checking has no percent, so it shows the bar with null progress, which makes it
    // indeterminate. Downloading shows either kind, depending on whether percent is known.
    val showProgress = state is UpdateState.Checking || downloading != null

    // In PermissionRequired and AwaitingInstallation, a click resumes the pending install instead
    // of starting a new check. Idle, UpToDate and Error all start a check.
    ActionRow(
        title = "Проверить обновления",
        description = description,
        icon = Icons.Rounded.SystemUpdate,
        onClick = when (state) {
            is UpdateState.PermissionRequired, is UpdateState.AwaitingInstallation -> onContinueInstallation
            else -> onCheck
        },
        enabled = enabled,
        isError = state is UpdateState.Error,
        showProgress = showProgress,
        progress = progress,
        scale = scale
    )
}

/**
 * Uses the same card layout as SettingRow: an icon tile, then title and description, then a
 * trailing element. Here the trailing element is a status word or percentage instead of a toggle,
 * and the row adds error colouring and an optional progress bar.
 */
@Composable
private fun ActionRow(
    title: String,
    description: String,
    icon: ImageVector,
    onClick: () -> Unit,
    enabled: Boolean,
    isError: Boolean,
    showProgress: Boolean,
    progress: Float?,
    scale: Float
) {
    // Falls back to the check label whenever stateLabel returns null, which is whenever no
    // progress is shown.
    val status = stateLabel(showProgress, progress) ?: "ПРОВЕРИТЬ"

    TvFocusableCard(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(100.dp * scale),
        cornerRadius = 20.dp * scale,
        enabled = enabled
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(horizontal = 20.dp * scale),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has a null contentDescription, so accessibility services announce only the
            // title and description texts.
            Box(
                modifier = Modifier
                    .size(48.dp * scale)
                    .background(SurfaceFocused, RoundedCornerShape(15.dp * scale)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(25.dp * scale),
                    tint = IconColor
                )
            }

            Spacer(modifier = Modifier.width(20.dp * scale))

            // weight(1f) gives the text column the width left over after the icon tile, the
            // spacers and the status text. This keeps the status visible when the description is
            // long.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = TextPrimary,
                    fontSize = (21f * scale).sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = description,
                    color = if (isError) Error else TextSecondary,
                    fontSize = (15f * scale).sp
                )
                // The spacer and bar are added only while progress shows. Because the column
                // centres vertically, the title and description shift up to make room.
                if (showProgress) {
                    Spacer(modifier = Modifier.height(10.dp * scale))
                    // Null progress uses the indeterminate overload, which animates continuously.
                    // A value uses the lambda overload, which expects a fraction from 0 to 1.
                    if (progress == null) {
                        LinearProgressIndicator(
                            modifier = Modifier
                                .fillMaxWidth(0.58f)
                                .height(6.dp * scale),
                            color = Primary,
                            trackColor = SurfaceFocused
                        )
                    } else {
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier
                                .fillMaxWidth(0.58f)
                                .height(6.dp * scale),
                            color = Primary,
                            trackColor = SurfaceFocused
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.width(20.dp * scale))

            Text(
                text = status,
                color = Primary,
                fontSize = (15f * scale).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * The row is stateless. Clicking the card reports the opposite of the current value, and the
 * caller owns and updates the state.
 */
@Composable
private fun SettingRow(
    title: String,
    description: String,
    icon: ImageVector,
    value: Boolean,
    onValueChanged: (Boolean) -> Unit,
    scale: Float
) {
    TvFocusableCard(
        onClick = { onValueChanged(!value) },
        modifier = Modifier
            .fillMaxWidth()
            .height(100.dp * scale),
        cornerRadius = 20.dp * scale
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(horizontal = 20.dp * scale),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp * scale)
                    .background(SurfaceFocused, RoundedCornerShape(15.dp * scale)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(25.dp * scale),
                    tint = IconColor
                )
            }

            Spacer(modifier = Modifier.width(20.dp * scale))

            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = TextPrimary,
                    fontSize = (21f * scale).sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = description,
                    color = TextSecondary,
                    fontSize = (15f * scale).sp
                )
            }

            // Toggle only draws the value. It has no click handling of its own, so the whole card
            // is the tap target.
            Toggle(value = value, scale = scale)
        }
    }
}

// Label shown on the right of an action row while work is in progress; null when idle.
private fun stateLabel(showProgress: Boolean, progress: Float?): String? {
    if (!showProgress) {
        return null
    }
    // Indeterminate work shows a fixed word instead of a percentage. That covers checking, and
    // downloading when the size is unknown.
    if (progress == null) {
        return "ПРОВЕРКА"
    }
    // toInt truncates toward zero, so 0.999 shows 99% and only 1.0 reaches 100%.
    return "${(progress * 100f).toInt()}%"
}

/**
 * Draws a pill-shaped switch whose thumb sits 4dp from the left when off and 26dp when on. That is
 * 52 track width minus the 22 thumb minus 4, so the thumb keeps a 4dp inset at both ends.
 */
@Composable
private fun Toggle(value: Boolean, scale: Float) {
    // When value flips, the offset animates from its current position to the new target, so the
    // thumb slides rather than jumps. The label only names the animation for tooling.
    val thumbOffset by animateDpAsState(
        targetValue = if (value) 26.dp * scale else 4.dp * scale,
        label = "settings-toggle"
    )

    Box(
        modifier = Modifier
            .width(52.dp * scale)
            .height(30.dp * scale)
            .background(
                color = if (value) Primary else TextSecondary,
                shape = RoundedCornerShape(15.dp * scale)
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The y offset of 4dp centres the 22dp thumb in the 30dp track, since (30 − 22) / 2 = 4.
        // The 15dp corner radius exceeds half of 22dp, which makes the thumb a circle.
        Box(
            modifier = Modifier
                .offset(x = thumbOffset, y = 4.dp * scale)
                .size(22.dp * scale)
                .background(Color.White, RoundedCornerShape(15.dp * scale))
        )
    }
}
