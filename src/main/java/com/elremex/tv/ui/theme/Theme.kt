/*
 * Wraps content in the TV Material theme using a dark scheme built from the palette. Any color
 * role not set here keeps its darkColorScheme default.
 */
package com.elremex.tv.ui.theme

import androidx.compose.runtime.Composable
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

private val ElreMexColors = darkColorScheme(
    primary = Primary,
    onPrimary = OnPrimary,
    background = Background,
    onBackground = TextPrimary,
    surface = Surface,
    onSurface = TextPrimary,
    border = Outline
)

@Composable
fun ElreMexTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = ElreMexColors,
        content = content
    )
}
