/*
 * Draws one VPN location as a focusable card: its flag and signal meter on top, then the country,
 * the city and the location's status. A selected card gets the primary tint on its name and the
 * selected background of TvFocusableCard. Clicking reports through onClick. Every size is a base
 * value multiplied by scale, and the compact form used by the home carousel is smaller throughout.
 */
package com.elremex.tv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.elremex.tv.model.VpnProfile
import com.elremex.tv.model.isReady
import com.elremex.tv.model.statusLabel
import com.elremex.tv.ui.theme.Primary
import com.elremex.tv.ui.theme.TextMuted
import com.elremex.tv.ui.theme.TextPrimary
import com.elremex.tv.ui.theme.TextSecondary

@Composable
fun LocationCard(
    profile: VpnProfile,
    isSelected: Boolean,
    onClick: () -> Unit,
    scale: Float,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    // The compact card draws everything at 0.7 of the full size, so it fits the carousel's 139dp row.
    val size = if (compact) 0.7f * scale else scale
    TvFocusableCard(
        onClick = onClick,
        modifier = modifier,
        selected = isSelected,
        cornerRadius = 20.dp * scale
    ) { _ ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 22.dp * size, vertical = 20.dp * size),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(profile.flag, fontSize = (40f * size).sp)
                Spacer(Modifier.weight(1f))
                ServerSignalIndicator(level = profile.channelLevel, scale = size)
            }
            Column {
                Text(
                    text = profile.country,
                    color = if (isSelected) Primary else TextPrimary,
                    fontSize = (25f * size).sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = profile.city,
                        modifier = Modifier.weight(1f),
                        color = TextSecondary,
                        fontSize = (17f * size).sp,
                        maxLines = 1
                    )
                    // Ready locations show their status in the primary colour, the rest muted.
                    Text(
                        text = profile.statusLabel,
                        color = if (profile.isReady) Primary else TextMuted,
                        fontSize = (15f * size).sp,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
