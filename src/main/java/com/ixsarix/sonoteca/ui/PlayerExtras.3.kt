/*
 * Renders a horizontally scrolling row of theme swatches that lets the user pick a theme, and
 * holds a helper that gates an action behind premium status. Each swatch compares its list
 * position with SonoColors.themeIndex to decide whether it looks selected. Tapping a swatch passes
 * that same position to vm.setTheme, so the order of sonoThemes defines which index means which
 * theme.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Runs the action for premium users; otherwise shows the upgrade prompt.
private fun guardPremiumEffect(premium: Boolean, model: AppViewModel, func: () -> Unit) {
    if (premium) {
        func()
    } else {
        // The message is the same whichever action was guarded, and the action itself is not run
        // or queued.
        model.showUpgrade(feature = "El ecualizador y el refuerzo de bajos son Premium")
    }
}

/**
 * Wrapping in composed lets the modifier call rememberScrollState, so each use site keeps its own
 * scroll position across recompositions.
 */
private fun Modifier.horizontalScrollCompat(): Modifier = composed {
    Modifier.horizontalScroll(rememberScrollState())
}

@Composable
fun ThemePicker(vm: AppViewModel) {
    Row(
        Modifier.horizontalScrollCompat(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The forEachIndexed index is both the value sent to setTheme and the value checked
        // against themeIndex. Reordering sonoThemes therefore shifts which index maps to which
        // theme.
        sonoThemes.forEachIndexed { index, theme ->
            Column(
                Modifier
                    .sonoClickable(RoundedCornerShape(12.dp)) { vm.setTheme(index) }
                    .padding(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Each swatch is a 48 dp circle filled with a gradient from accent to accent2.
                // Only the selected swatch gets a 3 dp white ring.
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Brush.linearGradient(listOf(theme.accent, theme.accent2)))
                        .then(
                            if (SonoColors.themeIndex == index) Modifier.border(
                                3.dp,
                                Color.White,
                                CircleShape
                            )
                            else Modifier
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // This uses the same index test as the border, so the check icon and the ring
                    // always appear together on one swatch.
                    if (SonoColors.themeIndex == index) Icon(Icons.Rounded.Check, null, tint = Color.White)
                }
                // Every name uses the muted color, so selection is shown only by the ring and
                // check.
                Text(
                    theme.name,
                    Modifier.padding(top = 4.dp),
                    color = SonoColors.muted,
                    fontSize = 12.sp
                )
            }
        }
    }
}
