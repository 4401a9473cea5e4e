/*
 * Shows VPN profiles in a horizontal lazy row sized so three cards fill the width, with spacing
 * multiplied by scale. Cards sharing the selected profile's country are highlighted, and clicking
 * one passes its profile to onProfileSelected.
 */
package com.elremex.tv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import com.elremex.tv.model.VpnProfile

/**
 * Visually styled carousel of server locations
 */
@Composable
fun ServerCarousel(
    profiles: List<VpnProfile>,
    selectedProfile: VpnProfile?,
    onProfileSelected: (VpnProfile) -> Unit,
    scale: Float,
    modifier: Modifier = Modifier
) {
    // maxWidth drives the card width; at scale 1, a maxWidth of 946dp gives (946 - 46) / 3 = 300dp
    // per card.
    BoxWithConstraints(modifier = modifier) {
        // Calculate width to show exactly 3 items
        // Total available width minus spacings (15 * 2) and padding (8 * 2)
        val itemWidth = (maxWidth - 46.dp * scale) / 3f

        // Padding and spacing here must match the 46dp subtracted above, or three cards no longer
        // fit exactly.
        LazyRow(
            modifier = Modifier
                .fillMaxSize()
                .semantics { testTag = "server_carousel" },
            contentPadding = PaddingValues(8.dp * scale),
            horizontalArrangement = Arrangement.spacedBy(15.dp * scale)
        ) {
            // LazyRow rejects duplicate keys, so profile ids must be unique.
            items(profiles, key = { it.id }) { profile ->
                // Determine if this profile's location matches the selected one
                // Compare countryCode, falling back to the country name
                val profileCountryCode = profile.countryCode.ifBlank { profile.country }
                // Null when nothing is selected, so no card is highlighted.
                val selectedCountryCode = selectedProfile?.let {
                    it.countryCode.ifBlank { it.country }
                }

                // Matching is by location, not id, so every profile in that country is highlighted
                // together.
                val isSelected = profileCountryCode == selectedCountryCode

                LocationCard(
                    profile = profile,
                    isSelected = isSelected,
                    onClick = { onProfileSelected(profile) },
                    scale = scale,
                    compact = true,
                    modifier = Modifier
                        .width(itemWidth)
                        .fillMaxHeight()
                )
            }
        }
    }
}
