/*
 * Renders a tappable upgrade strip from the view model's account entitlement and playback engine
 * state. Both flows are collected as Compose state, so the strip recomposes and disappears once
 * the user turns premium or playback starts. Tapping the strip calls showUpgrade, while the close
 * button sets premiumBannerClosed on the view model.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Upgrade strip, shown unless the user is premium, has closed it, or something is already playing.
@Composable
fun PremiumBanner(vm: AppViewModel, modifier: Modifier = Modifier) {
    val entitlement = vm.account.entitlement.collectAsState()
    val uiState = vm.engine.state.collectAsState()
    // Se oculta si ya es premium, si el usuario lo cerró, o si ya hay algo sonando.
    if (entitlement.value.isPremium || vm.premiumBannerClosed || uiState.value.current != null) return
    // Keyed on vm, so the same lambda instance survives recompositions and is rebuilt only when
    // the view model changes.
    val onUpgrade = remember(vm) { { vm.showUpgrade() } }
    val onClose = remember(vm) { { vm.premiumBannerClosed = true } }
    val shape = RoundedCornerShape(14.dp)
    // Modifier order matters: the first padding is outer margin, clip precedes background and
    // click so gradient and ripple follow the rounded shape, and the last padding is inside the
    // clickable area.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(shape).background(SonoColors.grad).sonoClickable(shape, onClick = onUpgrade)
            .padding(start = 14.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description is given, leaving the adjacent text to carry the meaning.
        Icon(Icons.Rounded.WorkspacePremium, null, tint = SonoColors.onAccent, modifier = Modifier.size(26.dp))
        // Weight 1f gives the text column all leftover width, so "Ver" and the close button keep
        // their natural size at the right edge.
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text("Premium por solo S/ 5 al mes", color = SonoColors.onAccent, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
            Text("Descargas ilimitadas, 320 kbps y ecualizador", color = SonoColors.onAccentSoft, fontSize = 12.sp)
        }
        Text("Ver", color = SonoColors.onAccent, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 6.dp))
        SIconButton(Icons.Rounded.Close, "Ocultar", onClick = onClose,
            tint = SonoColors.onAccentSoft, size = 36.dp, iconSize = 18.dp)
    }
}
