/*
 * Shows a two-step modal bottom sheet for downloading a target: the user first picks audio or
 * video, then picks a quality for that kind and confirms. The chosen kind lives only in local
 * remembered state. The selected quality, the sheet's visibility and the account entitlement come
 * from the view model, so the rows and upsell recompose when those change. Taps on locked
 * qualities open the upgrade prompt instead of selecting them, and confirming closes the sheet
 * before the download starts.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.HighQuality
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PlaylistPlay
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsarix.sonoteca.core.plan.MediaKind
import com.ixsarix.sonoteca.core.plan.Qualities

// The download bottom sheet, which lets the user pick a media kind and then a quality
// and start the download.
@Composable
fun DownloadSheet(vm: AppViewModel, target: DownloadTarget) {
    // Entitlement is collected as state, so locked flags and the upsell row recompute if the
    // account's plan changes while the sheet is open.
    val ent by vm.account.entitlement.collectAsState()
    // Null means no kind has been chosen yet, which shows step one; setting it to AUDIO or VIDEO
    // switches the body to step two.
    var kind by remember { mutableStateOf<MediaKind?>(null) }
    // Skipping the partially expanded state opens the sheet at full height at once, so the taller
    // step-two content is not cut off.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = { vm.setDlSheet(null) },
        sheetState = sheetState,
        containerColor = SonoColors.surface2
    ) {
        // Vertical scrolling keeps the quality list, the confirm button and the upsell reachable
        // on short screens.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The title follows the step: it is generic before a kind is chosen, and afterwards
            // any kind other than AUDIO is labelled as video.
            Text(when (kind) {
                    null -> "Descargar"
                    MediaKind.AUDIO -> "Música · MP3"
                    else -> "Video · MP4"
                },
                fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            // The song count is appended only when the target has a playlist name, e.g. title
            // "Mix" with three items gives "Mix · 3 canciones".
            Text(
                "${target.title}${if (target.playlistName != null) " · ${target.items.size} canciones" else ""}",
                color = SonoColors.muted, fontSize = 14.sp, maxLines = 2
            )

            // Kind is copied to a local val because a delegated var cannot be smart-cast, so k can
            // be used as non-null in the else branch.
            val k = kind
            if (k == null) {
                // PASO 1: música o video.
                KindCard(Icons.Rounded.PlaylistPlay, "Música (MP3)",
                    "Para escuchar sin internet, con carátula y nombre") { kind = MediaKind.AUDIO }
                KindCard(Icons.Rounded.HighQuality, "Video (MP4)",
                    "Para verlo en tu biblioteca, incluso sin internet") { kind = MediaKind.VIDEO }
            } else {
                // PASO 2: calidad.
                Qualities.of(k).forEach { q ->
                    val locked = Qualities.isLocked(q, ent.features)
                    // A row counts as selected when its id matches the view model's current
                    // quality for this kind, not by object identity.
                    val selected = vm.dlQuality(k).id == q.id
                    // The accent background and border are applied only when the row is selected
                    // and also not locked, so a selected quality that is locked shows no
                    // highlight.
                    Row(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (selected && !locked) SonoColors.accent.copy(alpha = 0.22f)
                                        else SonoColors.surface)
                            .then(if (selected && !locked) Modifier.border(
                                2.dp, SonoColors.accent, RoundedCornerShape(14.dp)) else Modifier)
                            .sonoClickable(RoundedCornerShape(14.dp)) {
                                // A locked quality is never selected; the tap opens the upgrade
                                // prompt with that quality instead.
                                if (locked) vm.showUpgrade(q) else vm.selectQuality(q)
                            }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(q.label, fontWeight = FontWeight.Bold,
                                color = if (locked) SonoColors.muted else SonoColors.text)
                            Text(q.detail, color = SonoColors.muted, fontSize = 13.sp)
                        }
                        when {
                            // Locked is checked before selected, so a locked row shows the Premium
                            // chip and never the check icon.
                            locked -> Chip("Premium", SonoColors.warn, icon = Icons.Rounded.Lock)
                            selected -> Icon(Icons.Rounded.CheckCircle, null, tint = SonoColors.accent2)
                        }
                    }
                }

                // The label reads the view model's current quality for k, so it follows the latest
                // row selection.
                GradientButton("Descargar en ${vm.dlQuality(k).label}",
                    {
                        // The sheet is closed before the download starts, and the download uses
                        // the same kind k that the rows were built for.
                        vm.setDlSheet(null)
                        vm.downloadTarget(target, k)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Rounded.Download
                )

                // Upsell para usuarios sin Premium; el texto cambia según el tipo (audio vs video).
                if (!ent.isPremium) {
                    // This row is shown only to non-Premium users, and tapping it opens the
                    // upgrade prompt with a note that matches the chosen kind.
                    Row(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Brush.linearGradient(listOf(
                                SonoColors.warn.copy(alpha = 0.22f),
                                SonoColors.accent2.copy(alpha = 0.22f)
                            )))
                            .sonoClickable(RoundedCornerShape(14.dp)) {
                                vm.showUpgrade(
                                    note = if (k == MediaKind.AUDIO)
                                        "Música en 320 kbps con Premium"
                                    else "Videos en Full HD y 4K con Premium"
                                )
                            }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Rounded.WorkspacePremium, null, tint = SonoColors.warn)
                        Text(
                            if (k == MediaKind.AUDIO) "  ¿Más calidad? Hasta 320 kbps con Premium por S/ 5"
                            else "  ¿Más calidad? Full HD y 4K con Premium por S/ 5",
                            fontSize = 14.sp, fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                // Resetting kind returns to step one; the quality stored in the view model is left
                // untouched.
                TextButton(onClick = { kind = null }) { Text("Cambiar tipo") }
            }
        }
    }
}
