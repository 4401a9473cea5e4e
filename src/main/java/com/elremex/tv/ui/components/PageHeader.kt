/*
 * Draws a full-width header row with a title at the start and the current time at the end, with
 * every size multiplied by one scale factor.
 */
package com.elremex.tv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.elremex.tv.ui.theme.TextPrimary

@Composable
fun PageHeader(title: String, scale: Float, modifier: Modifier = Modifier) {
    // Height tracks scale: a scale of 0.5 gives 25.5dp.
    Row(
        modifier.fillMaxWidth().height(51.dp * scale),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Letter spacing tightens with scale: a scale of 1.0 gives -0.8sp.
        Text(
            title, color = TextPrimary,
            fontSize = (31f * scale).sp, fontWeight = FontWeight.Medium, letterSpacing = (scale * -0.8).sp,
        )
        // The weighted spacer takes all leftover width, pushing the clock to the end edge.
        Spacer(Modifier.weight(1f))
        CurrentTime(scale)
    }
}
