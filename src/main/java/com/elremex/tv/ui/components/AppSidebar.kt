/*
 * Draws the fixed-width navigation column of the TV app: a logo, one focusable card per
 * AppDestination and a caption pinned to the bottom. Every size is a base dp or sp value
 * multiplied by scale, so the whole sidebar grows or shrinks together. Clicking a card only
 * reports the destination through onDestinationSelected; the caller owns the selected state and
 * passes it back in. On first composition, focus moves to the Home card.
 */
package com.elremex.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.elremex.tv.model.AppDestination
import com.elremex.tv.ui.theme.Navigation
import com.elremex.tv.ui.theme.Primary
import com.elremex.tv.ui.theme.PrimarySoft
import com.elremex.tv.ui.theme.TextSecondary

@Composable
fun AppSidebar(
    selected: AppDestination,
    onDestinationSelected: (AppDestination) -> Unit,
    scale: Float,
    modifier: Modifier = Modifier
) {
    // remember keeps one requester across recompositions, and only the Home card receives it, so
    // the focus request below always targets Home.
    val firstItemFocusRequester = remember { FocusRequester() }

    // A Unit key runs this once when the sidebar enters composition and not on later
    // recompositions. Focus therefore starts on Home even if another destination is already
    // selected.
    LaunchedEffect(Unit) {
        firstItemFocusRequester.requestFocus()
    }

    // The width scales with the rest; for example, scale 1.5 gives 280 × 1.5 = 420dp. focusGroup
    // makes D-pad movement treat the cards as one group.
    Column(
        modifier = modifier
            .width(280.dp * scale)
            .fillMaxHeight()
            .background(Navigation)
            .padding(
                start = 56.dp * scale,
                top = 49.dp * scale,
                end = 22.dp * scale,
                bottom = 40.dp * scale
            )
            .focusGroup(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TunoLogo(scale = scale)
        Spacer(modifier = Modifier.height(48.dp * scale))
        // Cards appear in the enum's declaration order, each followed by a 12dp (scaled) gap.
        AppDestination.entries.forEach { item ->
            val isSelected = selected == item
            TvFocusableCard(
                onClick = { onDestinationSelected(item) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp * scale),
                selected = isSelected,
                containerColor = if (isSelected) PrimarySoft else Color.Transparent,
                focusRequester = if (item == AppDestination.Home) firstItemFocusRequester else null
            ) { _ ->
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp * scale, vertical = 0.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This when is used as a value and is exhaustive over AppDestination, so a new
                    // destination will not compile until it gets an icon here.
                    val icon = when (item) {
                        AppDestination.Home -> Icons.Outlined.Home
                        AppDestination.Locations -> Icons.Outlined.Language
                        AppDestination.Settings -> Icons.Outlined.Tune
                        AppDestination.Account -> Icons.Outlined.PersonOutline
                    }
                    // The icon is decorative, with a null description, because the title text
                    // beside it carries the meaning.
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp * scale),
                        tint = if (isSelected) Primary else TextSecondary
                    )
                    Spacer(modifier = Modifier.width(14.dp * scale))
                    // The label size scales like the layout; for example, scale 0.75 gives 19 ×
                    // 0.75 = 14.25sp.
                    Text(
                        text = item.title,
                        color = if (isSelected) Primary else TextSecondary,
                        fontSize = (19f * scale).sp
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp * scale))
        }
        // The weighted spacer takes all remaining height, which pushes the caption to the bottom
        // padding edge.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = "Интернет в вашем ритме",
            color = TextSecondary,
            fontSize = (13f * scale).sp
        )
    }
}
