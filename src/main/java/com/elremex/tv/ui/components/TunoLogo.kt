/*
 * Shows the brand mark as a tinted wing icon followed by the wordmark in one row. Every size, gap
 * and font metric is multiplied by scale, so the logo grows or shrinks as a unit.
 */
package com.elremex.tv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.elremex.tv.R
import com.elremex.tv.ui.theme.Primary
import com.elremex.tv.ui.theme.TextPrimary

@Composable
fun TunoLogo(scale: Float, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description, which leaves the adjacent text as the only
        // accessible label.
        Icon(
            painter = painterResource(R.drawable.ic_nimsy_wing),
            contentDescription = null,
            modifier = Modifier.size(40.dp * scale),
            tint = Primary
        )
        Spacer(modifier = Modifier.width(11.dp * scale))
        // Letter spacing is negative and scales with the font size, so at scale 1 the 39 sp
        // letters sit 2 sp tighter together.
        Text(
            text = "nimsy",
            color = TextPrimary,
            fontSize = (39f * scale).sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = (-2f * scale).sp
        )
    }
}
