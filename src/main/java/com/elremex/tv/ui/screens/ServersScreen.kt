/*
 * Shows a TV screen of VPN locations as a three-column grid with one card per country. The
 * profiles are first reduced to one per country key. Each card is highlighted when its key matches
 * the selected profile's key, and clicking a card reports that card's profile through
 * onProfileSelected. All paddings, heights and font sizes are multiplied by scale.
 */
package com.elremex.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.elremex.tv.model.VpnProfile
import com.elremex.tv.ui.components.LocationCard
import com.elremex.tv.ui.components.PageHeader
import com.elremex.tv.ui.theme.TextSecondary

@Composable
fun ServersScreen(
    scale: Float,
    selectedProfile: VpnProfile?,
    profiles: List<VpnProfile>,
    onProfileSelected: (VpnProfile) -> Unit,
    modifier: Modifier = Modifier
) {
    // Одна карточка на страну
    val seenCodes = HashSet<String>()
    // HashSet.add returns false for a key already seen, so only the first profile of each country
    // survives and the list order decides which one represents it; for example, of two "DE"
    // profiles only the earlier is kept. The set is rebuilt on every recomposition.
    val groupedProfiles = profiles.filter { profile ->
        val code = profile.countryCode.ifBlank { profile.country }
        seenCodes.add(code)
    }

    Column(
        modifier = modifier
            .fillMaxHeight()
            .padding(
                start = 38.dp * scale,
                top = 42.dp * scale,
                end = 64.dp * scale,
                bottom = 38.dp * scale
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PageHeader("Локации", scale)
        
        Spacer(modifier = Modifier.height(8.dp * scale))
        
        Text(
            text = "Выберите страну для подключения",
            color = TextSecondary,
            fontSize = (17f * scale).sp
        )

        Spacer(modifier = Modifier.height(25.dp * scale))

        // The empty message appears above the grid, which is still composed with no items.
        if (groupedProfiles.isEmpty()) {
            Text(
                text = "Нет доступных локаций",
                color = TextSecondary,
                fontSize = (18f * scale).sp
            )
        }

        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.weight(1f), // Занимает оставшееся место
            contentPadding = PaddingValues(8.dp * scale),
            verticalArrangement = Arrangement.spacedBy(18.dp * scale),
            horizontalArrangement = Arrangement.spacedBy(18.dp * scale)
        ) {
            // Lazy grid keys must be unique, so ids must differ among the kept profiles.
            items(groupedProfiles, key = { it.id }) { profile ->
                val code = profile.countryCode.ifBlank { profile.country }
                // Selection is matched by country key rather than id, so a country's card stays
                // highlighted even when another server of that country is selected. With no
                // selected profile the right side is null and no card matches.
                val isSelected = code == (selectedProfile?.countryCode?.ifBlank { selectedProfile.country })
                
                LocationCard(
                    profile = profile,
                    isSelected = isSelected,
                    onClick = { onProfileSelected(profile) },
                    scale = scale,
                    compact = false,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(203.dp * scale)
                )
            }
        }
        
        Spacer(modifier = Modifier.height(20.dp * scale))
        
        Text(
            text = "OK — выбрать локацию     ·     При активном VPN сервер переключится автоматически",
            color = TextSecondary,
            fontSize = (14f * scale).sp
        )
    }
}
