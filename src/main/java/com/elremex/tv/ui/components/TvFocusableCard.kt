/*
 * Draws a clickable card for TV remote navigation that keeps its own focus flag and restyles
 * itself from it. The flag, set by a focus callback, drives a 2 dp focus ring, the choice of
 * background and whether a 1 dp idle outline is drawn. Content also receives the flag so it can
 * restyle itself.
 */
package com.elremex.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elremex.tv.ui.theme.Outline
import com.elremex.tv.ui.theme.Primary
import com.elremex.tv.ui.theme.PrimarySoft
import com.elremex.tv.ui.theme.Surface
import com.elremex.tv.ui.theme.SurfaceFocused
import com.elremex.tv.ui.theme.TextPrimary

/**
 * Selectable surface for D-pad navigation: distinct idle and focus backgrounds,
 * plus a border ring on focus.
 */
@Composable
fun TvFocusableCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    cornerRadius: Dp = 20.dp,
    focusRequester: FocusRequester? = null,
    /** When false, idle/selected use a transparent surface (focus still shows a ring). */
    showContainer: Boolean = true,
    enabled: Boolean = true,
    containerColor: Color? = null,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    // Local to this card and false at first, so the first frame shows the idle style until the
    // focus callback reports otherwise.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(cornerRadius)
    // The requester is attached ahead of the clickable so that it targets the focus node the
    // clickable creates.
    val base = if (focusRequester != null) {
        modifier.focusRequester(focusRequester)
    } else {
        modifier
    }
    // The ring is drawn before the clip. When the card is unfocused it has zero width and a
    // transparent color, so it paints nothing.
    val boxModifier = base
        .border(
            width = if (focused) 2.dp else 0.dp,
            color = if (focused) TextPrimary else Color.Transparent,
            shape = shape,
        )
        .clip(shape)
        .background(
            when {
                // Branches are tried in order, so a focused and selected card with its container
                // shown gets SurfaceFocused, not PrimarySoft. A given containerColor overrides
                // every state.
                containerColor != null -> containerColor
                !showContainer -> Color.Transparent
                focused -> SurfaceFocused
                selected -> PrimarySoft
                else -> Surface
            },
        )
        .then(
            if (!showContainer || focused) {
                Modifier
            } else {
                Modifier.border(
                    width = 1.dp,
                    color = if (selected) Primary.copy(alpha = 0.60f) else Outline,
                    shape = shape,
                )
            },
        )
        .onFocusChanged { focused = it.isFocused }
        .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            enabled = enabled,
            onClick = onClick,
        )

    Box(
        modifier = boxModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Content gets the same flag, so its colors can follow the card's focus.
        content(focused)
    }
}
