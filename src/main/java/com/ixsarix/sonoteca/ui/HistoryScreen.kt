/*
 * Renders the listening history as a scrolling list grouped by day. HistoryList collects the
 * history, songs, videos, player state and connectivity from the view model, groups entries with
 * PlayHistory.group, and emits a day header followed by one HistoryRow per entry. HistoryRow only
 * draws an entry and reports taps through callbacks, so every change goes back to the view model
 * (playFromHistory, removeFromHistory, download, clearHistory). Clearing the whole history first
 * sets the local confirmClear flag, which shows a confirmation dialog.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixsarix.sonoteca.core.library.PlayHistory
import com.ixsarix.sonoteca.data.HistoryEntry
import com.ixsarix.sonoteca.data.Song

/**
 * Vista del historial: las escuchas agrupadas por día, con un menú por fila para guardarla o quitarla.
 * Vaciar todo el historial pide confirmación antes.
 */
@Composable
fun HistoryList(vm: AppViewModel, horizontalPadding: Dp) {
    val history by vm.history.collectAsState()
    val songs by vm.songs.collectAsState()
    val videos by vm.videos.collectAsState()
    val playerState by vm.engine.state.collectAsState()
    val online by vm.online.collectAsState()
    // Kept outside the LazyColumn, so the dialog does not depend on which items are composed while
    // scrolling.
    var confirmClear by remember { mutableStateOf(false) }

    // With no entries the function returns here, so neither the clear button nor the confirmation
    // dialog can appear.
    if (history.isEmpty()) {
        EmptyState(
            Icons.Rounded.History,
            "Aún no hay historial",
            "Lo que escuches aparecerá aquí, ordenado por día, para volver a ponerlo cuando quieras.",
        )
        return
    }

    // Songs and videos share one lookup by id; if both lists hold the same id, associateBy keeps
    // the later one, the video.
    val songsById = remember(songs, videos) { (songs + videos).associateBy { it.id } }
    // La hora de referencia se renueva sólo cuando cambia el historial.
    val now = remember(history) { System.currentTimeMillis() }
    // Regrouping is keyed on the history and the reference time, passing playedAt as the timestamp
    // and key as the identity of each entry.
    val days = remember(history, now) { PlayHistory.group(history, { it.playedAt }, { it.key }, now) }
    val current = playerState.current

    // The side padding is reduced by 8.dp because rows and headers add 8.dp back, e.g.
    // horizontalPadding 20.dp gives 12.dp here plus 8.dp inside, so content lines up at 20.dp.
    LazyColumn(
        contentPadding = PaddingValues(
            start = horizontalPadding - 8.dp,
            top = 4.dp,
            end = horizontalPadding - 8.dp,
            bottom = 24.dp,
        ),
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = { confirmClear = true }) { Text("Borrar historial", color = SonoColors.muted) }
            }
        }

        for (day in days) {
            // The "d" and "h" prefixes keep header keys and row keys from colliding, since
            // LazyColumn needs every key to be unique.
            item(key = "d${day.date}") {
                Text(
                    text = day.label,
                    color = SonoColors.muted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
                )
            }
            day.items.forEachIndexed { i, entry ->
                item(key = "h${day.date}${entry.key}") {
                    // Null when the entry no longer matches anything in the library and has no
                    // YouTube id; the row still shows the title and artist stored in the entry.
                    val song = vm.historySong(entry, songsById)
                    // An entry counts as current when the player's current song is the one it
                    // resolves to.
                    val isCurrent = current != null && song != null && current.id == song.id
                    // An entry is playable when online or when a local copy is known; offline with
                    // an online-only or unknown song gives available = false and a dim title.
                    // Download is offered only for a known online song while connected.
                    HistoryRow(
                        entry = entry,
                        song = song,
                        isCurrent = isCurrent,
                        isPlaying = isCurrent && playerState.isPlaying,
                        available = online || (song != null && !song.isOnline),
                        onClick = { vm.playHistory(day.items, i, songsById) },
                        onRemove = { vm.removeFromHistory(entry.key) },
                        onDownload = if (song != null && song.isOnline && online) {
                            { vm.openDownload(song) }
                        } else null,
                    )
                    // Dividers go only between rows of the same day, e.g. three entries get
                    // dividers after index 0 and 1, none before the next header.
                    if (i < day.items.lastIndex) {
                        HorizontalDivider(modifier = Modifier.padding(start = 64.dp))
                    }
                }
            }
        }
    }

    // Confirming closes the dialog and then clears; dismissing or cancelling only closes it.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = { confirmClear = false; vm.clearHistory() }) { Text("Borrar") }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text("Cancelar") }
            },
            title = { Text("¿Borrar historial?") },
            text = { Text("Se quitarán todas las escuchas del historial.") },
            containerColor = SonoColors.surface,
        )
    }
}

@Composable
private fun HistoryRow(
    entry: HistoryEntry,
    song: Song?,
    isCurrent: Boolean,
    isPlaying: Boolean,
    available: Boolean,
    onClick: () -> Unit,
    onRemove: () -> Unit,
    onDownload: (() -> Unit)?,
) {
    val shape = RoundedCornerShape(10.dp)
    // Playing status takes precedence over availability, so the current track stays highlighted
    // even when unavailable.
    val titleColor = if (isCurrent) SonoColors.accent2 else if (available) SonoColors.text else SonoColors.dim

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sonoClickable(shape = shape, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(contentAlignment = Alignment.Center) {
            CoverArt(song = song, modifier = Modifier.size(52.dp), shape = RoundedCornerShape(6.dp))
            // Velo con ecualizador sobre la portada de la que está sonando.
            if (isCurrent) {
                // The veil uses the same 52.dp size and 6.dp corners as the cover so it covers it
                // exactly.
                Box(
                    modifier = Modifier.size(52.dp).background(Color.Black.copy(alpha = 0.5f), shape = RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.GraphicEq, contentDescription = null, tint = SonoColors.accent2, modifier = Modifier.size(26.dp))
                }
            }
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(text = entry.title, color = titleColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The downloaded icon appears only for a known local song; unknown songs (null)
                // show the online icon.
                Icon(
                    if (song != null && !song.isOnline) Icons.Rounded.DownloadDone else Icons.Rounded.Public,
                    contentDescription = null,
                    tint = SonoColors.muted,
                    modifier = Modifier.size(14.dp),
                )
                // The subtitle joins the stored artist with a time label derived from playedAt.
                Text(text = "${entry.artist} · ${PlayHistory.timeLabel(entry.playedAt)}", color = SonoColors.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The menu state is remembered per row, so opening one row's menu leaves the others
        // closed.
        var menuOpen by remember { mutableStateOf(false) }
        Box {
            SIconButton(Icons.Rounded.MoreVert, "Más opciones", onClick = { menuOpen = true }, tint = SonoColors.muted, size = 40.dp)
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // The save option appears only when the caller passed a download callback;
                // removing is always offered.
                if (onDownload != null) {
                    DropdownMenuItem(
                        text = { Text("Guardar en el móvil") },
                        onClick = { menuOpen = false; onDownload() },
                        leadingIcon = { Icon(Icons.Rounded.Download, contentDescription = null, tint = SonoColors.accent) },
                    )
                }
                DropdownMenuItem(
                    text = { Text("Quitar del historial") },
                    onClick = { menuOpen = false; onRemove() },
                    leadingIcon = { Icon(Icons.Rounded.DeleteOutline, contentDescription = null, tint = SonoColors.accent) },
                )
            }
        }
    }
}
