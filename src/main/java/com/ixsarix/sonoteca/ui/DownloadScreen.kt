/*
 * Builds the download screen as one lazy list from the view model's flows: the download snapshot,
 * connectivity, cookie presence, plan entitlement and the song and video libraries. A header and
 * an actions block always come first. Once an analysis exists, a summary, the quality panel and
 * one row per analysed entry follow. Kind, picked ids and chosen quality all live on the view
 * model, so the child composables only read them and write them back through callbacks. While the
 * snapshot reports a running download, tabs, options and checkboxes stop reacting to input.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ixsarix.sonoteca.core.plan.MediaKind
import com.ixsarix.sonoteca.core.plan.Qualities
import com.ixsarix.sonoteca.core.plan.Quality
import com.ixsarix.sonoteca.download.DlEntry
import com.ixsarix.sonoteca.download.ItemState
import com.ixsarix.sonoteca.download.ItemStatus
import com.ixsarix.sonoteca.util.formatTime

private const val OFFLINE_MSG = "Conéctate a internet para usar esta opción"

/**
 * Each collected flow triggers recomposition when it emits, so the list always reflects the latest
 * snapshot, plan and library.
 */
@Composable
fun DownloadScreen(vm: AppViewModel, pad: Dp, columns: Int) {
    val snapState = vm.downloads.state.collectAsState()
    val onlineState = vm.online.collectAsState()
    val snap by snapState
    val online by onlineState
    val hasCookies by vm.downloads.hasCookies.collectAsState()
    val entitlement by vm.account.entitlement.collectAsState()
    val songs by vm.songs.collectAsState()
    val videos by vm.videos.collectAsState()
    val clipboard = LocalClipboardManager.current
    val analysis = vm.dlAnalysis
    val kind = vm.dlKind
    // The set of YouTube ids already in the library for the current kind is recomputed only when
    // songs, videos or the kind change. Library items without a YouTube id are dropped by
    // mapNotNull, so they never mark a row as owned.
    val ownedIds = remember(songs, videos, kind) {
        (if (vm.dlKind == MediaKind.VIDEO) videos else songs).mapNotNull { it.youtubeId }.toSet()
    }

    // si el plan cambia, des-selecciona calidades ahora bloqueadas
    LaunchedEffect(entitlement.features) {
        // Every kind is checked, not only the visible one, so a downgrade also moves the hidden
        // kind off a quality it can no longer use.
        MediaKind.values().forEach { k ->
            val current = vm.dlQuality(k)
            if (Qualities.isLocked(current, entitlement.features)) {
                // The replacement is the first unlocked quality in the kind's list order. This
                // requires at least one unlocked quality per kind, because first throws when none
                // matches.
                vm.selectQuality(Qualities.of(k).first { !Qualities.isLocked(it, entitlement.features) })
            }
        }
    }
    // Keyed on the summary value, so a toast appears once per distinct summary, and a null summary
    // does nothing.
    LaunchedEffect(snap.summary) { snap.summary?.let { vm.toast(it) } }
    // Only a true value is pushed to the view model. A snapshot going back to false does not clear
    // the blocked flag from here.
    LaunchedEffect(snap.blocked) { if (snap.blocked) vm.dlBlocked = true }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { DownloadHeader(pad) }
        item { DownloadActions(pad, vm, clipboard, snap, online, hasCookies) }
        // Without an analysis, only the header and actions are shown.
        if (analysis != null) {
            val entries = analysis.entries
            // An empty entry list counts as not all checked, because isNotEmpty is tested before
            // all.
            val allChecked = entries.isNotEmpty() && entries.all { it.id in vm.dlPicked }
            item { DownloadItem(pad, analysis, vm, snapState, allChecked, entries, onlineState) }
            item { QualityPanel(vm, columns, pad, busy = snap.running) }
            // Entry ids are used as item keys, so they must be unique within one analysis, which
            // Compose requires for lazy keys. The snapshot status is looked up per id and is null
            // for entries the download has not touched.
            items(entries, key = { it.id }) { entry ->
                EntryRow(vm, entry, entry.id in ownedIds, snap.items[entry.id], snap.running, pad)
            }
        }
    }
}

/**
 * Shows the kind tabs, a grid of qualities for the current kind and, for non-premium users, a link
 * to the upgrade offer.
 */
@Composable
private fun QualityPanel(model: AppViewModel, columns: Int, pad: Dp, busy: Boolean) {
    val entitlement by model.account.entitlement.collectAsState()
    val kind = model.dlKind
    Column(
        Modifier
            .padding(horizontal = pad)
            .background(SonoColors.surface, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // tabs de tipo
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Switching kind only reassigns dlKind. The grid below and the owned-id set in the
            // parent follow from that on recomposition.
            KindTab("Música · MP3", Icons.Rounded.MusicNote, kind == MediaKind.AUDIO, !busy,
                Modifier.weight(1f)) { model.dlKind = MediaKind.AUDIO }
            KindTab("Video · MP4", Icons.Rounded.Movie, kind == MediaKind.VIDEO, !busy,
                Modifier.weight(1f)) { model.dlKind = MediaKind.VIDEO }
        }
        // grilla de calidades
        val list = Qualities.of(kind)
        // Qualities are laid out in rows of at most columns items; columns must be at least 1 for
        // chunked. Five qualities with columns = 2 give rows of 2, 2 and 1.
        list.chunked(columns).forEach { rowItems ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                rowItems.forEach { q ->
                    val locked = Qualities.isLocked(q, entitlement.features)
                    val selected = model.dlQuality().id == q.id
                    QualityOption(q, selected, locked, !busy, Modifier.weight(1f)) {
                        // Locked options stay tappable: a tap opens the upgrade offer for that
                        // quality instead of selecting it.
                        if (locked) model.showUpgrade(q) else model.selectQuality(q)
                    }
                }
                // Short rows are padded with empty weighted boxes so every cell keeps the same
                // width. A last row of 1 with columns = 2 gets one filler box.
                repeat(columns - rowItems.size) { Box(Modifier.weight(1f)) }
            }
        }
        // The whole row is one click target that opens the upgrade offer with no specific quality.
        if (!entitlement.isPremium) {
            Row(
                Modifier.fillMaxWidth().sonoClickable { model.showUpgrade() }.padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.AutoAwesome, null, Modifier.size(18.dp), tint = SonoColors.warn)
                Text("¿Quieres más calidad en música y videos Full HD o 4K? Mejora a Premium", color = SonoColors.muted, fontSize = 13.sp)
            }
        }
    }
}

/**
 * When disabled, the tab still receives the click, but onClick is skipped, so the styling never
 * changes between the two states.
 */
@Composable
private fun KindTab(label: String, icon: ImageVector, selected: Boolean, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier
            .clip(shape)
            .background(if (selected) SonoColors.accent.copy(alpha = 0.25f) else SonoColors.surface2)
            .sonoClickable(shape) { if (enabled) onClick() }
            .padding(12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = if (selected) SonoColors.accent else SonoColors.muted)
        Text("  $label", color = if (selected) SonoColors.text else SonoColors.muted,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * Shows one quality card with its label, a tier chip and its detail line. Taps go through onClick
 * only while enabled.
 */
@Composable
private fun QualityOption(q: Quality, selected: Boolean, locked: Boolean, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier
            .clip(shape)
            .background(if (selected) SonoColors.accent.copy(alpha = 0.18f) else SonoColors.surface2)
            .then(if (selected) androidBorder(Modifier) else Modifier)
            .sonoClickable(shape) { if (enabled) onClick() }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(q.label, fontWeight = FontWeight.Bold, color = if (locked) SonoColors.muted else SonoColors.text)
            // The chip order matters. A locked option always shows the muted lock chip. An
            // unlocked option above the free ceiling, level 128 for audio or 720 for video, shows
            // the warn-coloured Premium chip. Audio at level 192 shows Premium, while audio at 128
            // shows Gratis.
            when {
                locked -> Chip("Premium", SonoColors.muted, icon = Icons.Rounded.Lock)
                q.level > (if (q.kind == MediaKind.AUDIO) 128 else 720) -> Chip("Premium", SonoColors.warn, icon = Icons.Rounded.WorkspacePremium)
                else -> Chip("Gratis", SonoColors.muted)
            }
        }
        Text(q.detail, fontSize = 12.sp, color = SonoColors.muted)
    }
}

private fun androidBorder(m: Modifier) = m.then(
    Modifier.background(Color.Transparent)
)

/**
 * Draws one analysed entry with a pick checkbox, a thumbnail, title, channel and duration, and a
 * status line taken from the snapshot state or, if there is none, from library ownership.
 */
@Composable
private fun EntryRow(model: AppViewModel, entry: DlEntry, owned: Boolean, st: ItemState?, busy: Boolean, pad: Dp) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = pad - 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        val checked = entry.id in model.dlPicked
        Checkbox(
            checked = checked,
            enabled = !busy,
            onCheckedChange = { on ->
                model.dlPicked = if (on) model.dlPicked + entry.id else model.dlPicked - entry.id
            },
        )
        // miniatura YouTube
        Box(
            Modifier.size(80.dp, 45.dp).clip(RoundedCornerShape(6.dp)).background(SonoColors.surface2),
            contentAlignment = Alignment.TopStart,
        ) {
            AsyncImage(entry.thumb, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(entry.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Durations are in seconds and are passed on as milliseconds, so 215 becomes 215000L.
            // A zero or negative duration omits the suffix.
            Text(entry.channel + if (entry.durationSec > 0) " · ${formatTime(entry.durationSec * 1000L)}" else "",
                color = SonoColors.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null state means the current download has not touched this entry, so only
            // ownership can be shown. The pronoun lo or la follows the kind: video or song.
            if (st == null) {
                if (owned) {
                    Text("✔ Ya ${if (model.dlKind == MediaKind.VIDEO) "lo" else "la"} tienes", color = SonoColors.ok, fontSize = 12.sp)
                }
            } else when (st.status) {
                // Queued, downloading and converting share one progress bar. Only the caption
                // differs, and the converting caption also depends on the kind.
                ItemStatus.DOWNLOADING, ItemStatus.CONVERTING, ItemStatus.QUEUED -> {
                    Text(
                        when (st.status) {
                            ItemStatus.CONVERTING -> if (model.dlKind == MediaKind.VIDEO) "Uniendo video y audio…" else "Convirtiendo a MP3…"
                            ItemStatus.QUEUED -> "En cola"
                            else -> "Descargando…"
                        }, color = SonoColors.accentText, fontSize = 12.sp,
                    )
                    // Progress is passed as a lambda, so the value is read when the bar draws.
                    LinearProgressIndicator(
                        progress = { st.progress },
                        Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                        color = SonoColors.accentText,
                        trackColor = SonoColors.line,
                    )
                }
                ItemStatus.DONE ->
                    Text("✔ En tu biblioteca", color = SonoColors.ok, fontSize = 12.sp)
                ItemStatus.SKIP ->
                    Text("Ya ${if (model.dlKind == MediaKind.VIDEO) "lo" else "la"} tienes", color = SonoColors.ok, fontSize = 12.sp)
                // The exact error text BLOQUEADO gets its own message. A null error falls back to
                // the word Error, and any other text is shown as is, on up to two lines.
                ItemStatus.ERROR ->
                    Text(
                        if (st.error == "BLOQUEADO") "✖ YouTube bloqueó la conexión" else "✖ ${st.error ?: "Error"}",
                        color = SonoColors.err, fontSize = 12.sp, maxLines = 2,
                    )
                ItemStatus.CANCELLED ->
                    Text("Cancelado", color = SonoColors.muted, fontSize = 12.sp)
            }
        }
    }
}
