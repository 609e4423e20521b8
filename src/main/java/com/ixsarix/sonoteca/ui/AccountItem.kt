/*
 * Renders the account card shown in a staggered grid: a header, the current plan with Premium,
 * free and offline chips, a summary of the plan's limits, a warning when the plan could not be
 * verified, and action buttons. Entitlement and connectivity come in as Compose State, so reading
 * .value during invoke makes the card recompose when either changes. Every action is passed on to
 * the AppViewModel.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixsarix.sonoteca.account.AccountState
import com.ixsarix.sonoteca.core.plan.Entitlement

/**
 * Each instance is itself the composable item lambda, so the grid can call it directly as item
 * content. The view model and both states are held for the life of the instance and read again on
 * every recomposition.
 */
@Composable
internal fun LazyStaggeredGridItemScope.AccountItem(vm: AppViewModel,
    ent: State<Entitlement>,
    online: State<Boolean>,) {
    Card {
        AccountHeader(vm = vm, ent = ent.value)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Tu plan", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 16.sp)
            // Exactly one of the two plan chips is shown, chosen by isPremium.
            if (ent.value.isPremium) Chip("Premium", SonoColors.warn, icon = Icons.Rounded.WorkspacePremium)
            else Chip("Plan gratis", SonoColors.muted)
            // Shown when the plan comes from the offline cache or there is no connection.
            if (ent.value.source == Entitlement.Source.OFFLINE || !online.value) {
                // This chip sits next to the plan chip, so a Premium plan read from the
                // offline cache shows both Premium and Modo offline.
                Chip("Modo offline", Color(0xFF9CC6FF), icon = Icons.Rounded.CloudOff)
            }
        }
        // Premium users see only their quality caps. Free users also see today's remaining
        // downloads and the playlist cap. Remaining downloads are downloadsPerDay minus
        // vm.downloads.usedToday(), clamped at zero: with 5 per day and 7 used, the text shows
        // 0 rather than -2.
        Text(
            text = if (ent.value.isPremium) {
                "Descargas ilimitadas, música hasta ${ent.value.features.audioMaxKbps} kbps, " +
                    "videos hasta ${ent.value.features.videoMaxHeight}p y ecualizador."
            } else {
                "${ent.value.features.downloadsPerDay} descargas por día (hoy te quedan " +
                    "${(ent.value.features.downloadsPerDay - vm.downloads.usedToday()).coerceAtLeast(0)}), " +
                    "playlists hasta ${ent.value.features.playlistMaxItems} canciones, música hasta " +
                    "${ent.value.features.audioMaxKbps} kbps y videos hasta ${ent.value.features.videoMaxHeight}p. " +
                    "Con Premium (S/ 5 al mes): todo ilimitado, 320 kbps, 4K y ecualizador."
            },
            color = SonoColors.muted, fontSize = 14.sp,
        )
        // Because && short-circuits, the account state is only collected while the plan is the
        // free fallback. The warning then appears only if the user is also SignedIn.
        if (ent.value.source == Entitlement.Source.FREE_FALLBACK && vm.account.state.collectAsState().value == AccountState.SignedIn) {
            Text(
                "No se pudo verificar tu plan; se usa el plan gratis hasta volver a conectar.",
                color = SonoColors.warn, fontSize = 13.sp,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            if (!ent.value.isPremium) {
                // The upgrade offer is hidden once the plan is Premium.
                GradientButton("Mejorar a Premium", { vm.showUpgrade() }, icon = Icons.Rounded.WorkspacePremium)
            }
            // The button is disabled while offline through enabled = online.value. When
            // online, it calls refreshAccount with announce = true.
            OutlineButton("Ya pagué", {
                // Refreshing the plan needs the server, so it only runs while online.
                if (online.value) vm.refreshAccount(announce = true)
                else vm.toast("Conéctate a internet para usar esta opción")
            }, icon = Icons.Rounded.Refresh, enabled = online.value)
            // Logout has no connectivity check and is always enabled.
            OutlineButton("Cerrar sesión", { vm.logout() }, icon = Icons.AutoMirrored.Rounded.Logout)
        }
    }
}
