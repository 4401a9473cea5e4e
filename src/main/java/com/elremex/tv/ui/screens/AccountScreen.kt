/*
 * Draws a TV account page entirely from its parameters and holds no state of its own. A header
 * sits above two side-by-side panels: the left shows the email and subscription status, and the
 * right shows the current device. Below them are two focusable action cards and a line of sync
 * status text. The cards only report presses through onRefresh and onLogout, so the caller must
 * change the parameters for anything on screen to update. Every size, gap and font size is
 * multiplied by scale, so the whole layout grows or shrinks together.
 */
package com.elremex.tv.ui.screens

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.elremex.tv.ui.components.PageHeader
import com.elremex.tv.ui.components.TvFocusableCard
import com.elremex.tv.ui.theme.Error
import com.elremex.tv.ui.theme.Outline
import com.elremex.tv.ui.theme.Primary
import com.elremex.tv.ui.theme.Surface
import com.elremex.tv.ui.theme.SurfaceFocused
import com.elremex.tv.ui.theme.TextPrimary
import com.elremex.tv.ui.theme.TextSecondary

/**
 * The nullable device and expiry parameters each have their own fallback below. A null expiry
 * hides its line, while a null name or slot shows a default value.
 */
@Composable
fun AccountScreen(
  scale: Float,
  email: String,
  deviceName: String?,
  deviceSlot: Int?,
  subscriptionUsable: Boolean,
  subscriptionExpiresAt: String?,
  syncInProgress: Boolean,
  syncMessage: String,
  onRefresh: () -> Unit,
  onLogout: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Padding scales with the rest of the layout, so at scale 1.5 the start inset becomes 57dp and
  // the end inset 96dp.
  Column(
    modifier = modifier
      .fillMaxHeight()
      .padding(
        start = 38.dp * scale,
        top = 42.dp * scale,
        end = 64.dp * scale,
        bottom = 38.dp * scale,
      ),
    horizontalAlignment = Alignment.Start,
  ) {
    PageHeader("Аккаунт", scale)
    Spacer(modifier = Modifier.height(27.dp * scale))

    // Both panels fill this fixed-height row. After the gap, weights 1.1 and 0.9 split the width
    // 55% to 45%.
    Row(
      modifier = Modifier.fillMaxWidth().height(315.dp * scale),
      horizontalArrangement = Arrangement.spacedBy(19.dp * scale),
    ) {
      Column(
        modifier = Modifier
          .weight(1.1f)
          .fillMaxHeight()
          .background(Surface, RoundedCornerShape(24.dp * scale))
          .padding(28.dp * scale),
        horizontalAlignment = Alignment.Start,
      ) {
        Box(
          modifier = Modifier
            .size(60.dp * scale)
            .background(SurfaceFocused, CircleShape),
          contentAlignment = Alignment.Center,
        ) {
          // If the email is empty, take(1) gives an empty string, and if it starts with whitespace
          // the result is blank; both cases fall back to "N". For "alice@…" the avatar shows "A".
          val initial = email.take(1).uppercase().ifBlank { "N" }
          Text(
            text = initial,
            color = Primary,
            fontSize = (27f * scale).sp,
          )
        }
        Spacer(modifier = Modifier.height(20.dp * scale))
        Text(
          text = "Ваш аккаунт",
          color = TextPrimary,
          fontSize = (24f * scale).sp,
        )
        // A blank email is treated as still loading and replaced by placeholder text.
        Text(
          text = email.ifBlank { "Данные загружаются…" },
          color = TextSecondary,
          fontSize = (16f * scale).sp,
          maxLines = 2,
        )
        Spacer(modifier = Modifier.height(23.dp * scale))
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Outline),
        )
        Spacer(modifier = Modifier.height(22.dp * scale))
        // The same flag chooses both the label and its colour, so the text and the red or primary
        // tint always agree.
        Text(
          text = if (subscriptionUsable) "● Подписка активна" else "Подписка недоступна",
          color = if (subscriptionUsable) Primary else Error,
          fontSize = (18f * scale).sp,
        )
        // The line appears only when an expiry is given. substringBefore keeps everything before
        // the first 'T', which drops the time part of an ISO-style timestamp. A string with no 'T'
        // is shown whole.
        if (subscriptionExpiresAt != null) {
          Text(
            text = "Доступ до ${subscriptionExpiresAt.substringBefore('T')}",
            color = TextSecondary,
            fontSize = (16f * scale).sp,
          )
        }
      }

      Column(
        modifier = Modifier
          .weight(0.9f)
          .fillMaxHeight()
          .background(Surface, RoundedCornerShape(24.dp * scale))
          .padding(28.dp * scale),
        horizontalAlignment = Alignment.Start,
      ) {
        Icon(
          imageVector = Icons.Outlined.Tv,
          contentDescription = null,
          modifier = Modifier.size(62.dp * scale),
          tint = Primary,
        )
        // This weighted spacer takes all spare height, which keeps the icon at the top and pushes
        // the device text to the bottom of the panel.
        Spacer(modifier = Modifier.weight(1f))
        Text(
          text = "ТЕКУЩЕЕ УСТРОЙСТВО",
          color = TextSecondary,
          fontSize = (13f * scale).sp,
        )
        Spacer(modifier = Modifier.height(8.dp * scale))
        // With no device name from the caller, the generic platform label is shown.
        Text(
          text = deviceName ?: "Android TV",
          color = TextPrimary,
          fontSize = (24f * scale).sp,
          maxLines = 2,
        )
        // A null slot is shown as slot 1.
        Text(
          text = "Слот ${deviceSlot ?: 1}",
          color = TextSecondary,
          fontSize = (16f * scale).sp,
        )
      }
    }

    Spacer(modifier = Modifier.height(22.dp * scale))
    Row(
      modifier = Modifier,
      horizontalArrangement = Arrangement.spacedBy(16.dp * scale),
    ) {
      // The refresh card is disabled while a sync is running
      TvFocusableCard(
        onRefresh,
        Modifier.weight(1f).height(59.dp * scale),
        enabled = !syncInProgress,
      ) {
        Box(
          modifier = Modifier.fillMaxSize(),
          contentAlignment = Alignment.Center,
        ) {
          // While a sync runs, the label switches to a progress word, matching the disabled state
          // set on the card.
          Text(
            text = if (syncInProgress) "Обновление…" else "Обновить данные",
            color = Primary,
            fontSize = (17f * scale).sp,
          )
        }
      }
      // No enabled argument is passed here, so unlike the refresh card this one is not tied to
      // syncInProgress.
      TvFocusableCard(
        onLogout,
        Modifier.weight(1f).height(59.dp * scale),
      ) {
        Box(
          modifier = Modifier.fillMaxSize(),
          contentAlignment = Alignment.Center,
        ) {
          Text(
            text = "Выйти из аккаунта",
            color = TextPrimary,
            fontSize = (17f * scale).sp,
          )
        }
      }
    }
    Spacer(modifier = Modifier.height(16.dp * scale))
    // The caller's sync message is shown verbatim under the buttons, with no placeholder or
    // hiding.
    Text(
      text = syncMessage,
      color = TextSecondary,
      fontSize = (14f * scale).sp,
    )
  }
}
