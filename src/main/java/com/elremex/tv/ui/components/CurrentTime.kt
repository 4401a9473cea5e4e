/*
 * Shows local time as 24-hour HH:mm, refreshed by a coroutine loop that writes remembered state so
 * the text recomposes.
 */
package com.elremex.tv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.elremex.tv.ui.theme.TextSecondary
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

@Composable
fun CurrentTime(scale: Float) {
    // Remembered across recompositions, and starts at the time of first composition.
    val now = remember { mutableStateOf(LocalTime.now()) }
    // Refresh the displayed time every 30 seconds
    LaunchedEffect(Unit) {
        // The loop stops when LaunchedEffect is cancelled on leaving composition.
        while (true) {
            // The delay is not aligned to minute boundaries: if started at 10:00:45, the display
            // changes at 10:01:15.
            delay(30_000)
            now.value = LocalTime.now()
        }
    }
    Text(
        now.value.format(DateTimeFormatter.ofPattern("HH:mm")),
        color = TextSecondary, fontSize = (19f * scale).sp, fontWeight = FontWeight.Medium,
    )
}
