/*
 * Draws a three-bar signal meter sized by scale. It turns a nullable level into a count of lit
 * bars and one shared color for them, while unlit bars get a fainter muted tint.
 */
package com.elremex.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elremex.tv.ui.theme.Error
import com.elremex.tv.ui.theme.Protected
import com.elremex.tv.ui.theme.TextMuted
import com.elremex.tv.ui.theme.Warning

@Composable
fun ServerSignalIndicator(
    level: Int?,
    scale: Float,
    modifier: Modifier = Modifier
) {
    // Lower levels mean a better signal; anything outside 0..3 shows no active bars.
    val safeLevel = level?.takeIf { it in 0..3 }
    // Levels 0 and 1 both light all three bars, level 2 lights two and level 3 lights one, so null
    // or out-of-range input falls through to zero lit bars.
    val activeBars = when (safeLevel) {
        0, 1 -> 3
        2 -> 2
        3 -> 1
        else -> 0
    }
    // The color uses the same level buckets as the bar count, so every lit bar shares one color.
    val activeColor = when (safeLevel) {
        0, 1 -> Protected
        2 -> Warning
        3 -> Error
        else -> TextMuted.copy(alpha = 0.45f)
    }

    Row(
        modifier = modifier.height(22.dp * scale),
        horizontalArrangement = Arrangement.spacedBy(4.dp * scale),
        verticalAlignment = Alignment.Bottom
    ) {
        // Heights grow by 6 per index, giving 9, 15 and 21 dp before scale, so the tallest bar
        // fits the 22 dp row and bottom alignment keeps a common baseline.
        repeat(3) { index ->
            Box(
                modifier = Modifier
                    .width(6.dp * scale)
                    .height((9 + index * 6).dp * scale)
                    .clip(RoundedCornerShape(2.dp * scale))
                    .background(
                        if (index < activeBars) activeColor else TextMuted.copy(alpha = 0.28f)
                    )
            )
        }
    }
}
