/*
 * Renders the bar shown for a multi-song selection: a count plus buttons to clear, queue, add to a
 * playlist or delete. The selection holds song ids that are matched against base, so ids missing
 * from base are silently dropped when queueing or deleting. Only queueing acts here; the playlist
 * and delete buttons just write addTo or delete.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixsarix.sonoteca.data.Song
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.State
import com.ixsarix.sonoteca.player.PlayerUiState

@Composable
fun LazyItemScope.SongListItem(
    pad: Dp, selection: SnapshotStateList<Long>, base: List<Song>, vm: AppViewModel,
    addTo: MutableState<List<Long>>, delete: MutableState<List<Song>>,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = pad, vertical = 8.dp)
            .background(SonoColors.surface2, RoundedCornerShape(14.dp)).padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Empties the shared selection, which also resets the count shown beside it.
        SIconButton(Icons.Rounded.Close, "Cancelar selección", { selection.clear() })
        Text("${selection.size} seleccionadas", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        SIconButton(Icons.Rounded.QueueMusic, "Agregar a la cola", {
            // The filter keeps base order, not the order songs were picked; with ids 7 and 3
            // selected and base [3, 5, 7], 3 is queued before 7.
            val chosen = base.filter { it.id in selection }; chosen.forEach { vm.engine.addToQueue(it) }
            // Only queueing clears the selection; the playlist and delete buttons leave it intact.
            vm.toast("Agregadas a la cola"); selection.clear()
        })
        // toList copies the ids so later selection changes don't alter the list handed over.
        SIconButton(Icons.Rounded.PlaylistAdd, "Agregar a playlist", { addTo.value = selection.toList() })
        SIconButton(Icons.Rounded.Delete, "Eliminar", {
            // Unlike addTo, this passes whole Song objects rather than ids.
            delete.value = base.filter { it.id in selection }
        }, tint = SonoColors.err)
    }
}

/*
 * Renders one song row inside a lazy list. It takes the song at index i of items and works out
 * three flags: whether the song is the player's current track, whether the player is playing, and
 * whether the song's id is in the shared selection. It passes those flags and the tap and
 * long-press handlers to SongRow, and it puts SongRowMenu in the row's trailing slot.
 */
/**
 * One row of the song list.
 */
@Composable
internal fun SongListItem(
    scope: LazyItemScope,
    i: Int,
    items: List<Song>,
    pad: Dp,
    selecting: Boolean,
    selection: SnapshotStateList<Long>,
    vm: AppViewModel,
    shown: List<Song>,
    playerState: State<PlayerUiState>,
    route: Route,
    edit: MutableState<Song?>,
    addTo: MutableState<List<Long>>,
    delete: MutableState<List<Song>>
) {
    with(scope) {
        // i must be a valid index into items, or this lookup throws.
        val song = items[i]
        val current = playerState.value.current
        // The match is by id, not by object identity, so a reloaded Song instance still counts as
        // current; a null current marks no row.
        val isCurrent = current != null && current.id == song.id
        // The player's global playing flag goes to every row, and SongRow receives it alongside
        // the per-row current flag.
        val playing = playerState.value.isPlaying
        // Reading the SnapshotStateList during composition subscribes the row, so adding or
        // removing this id recomposes it.
        val onSelected = selection.contains(song.id)
        // The tap action receives shown together with i, which is the index into items.
        val onTap: () -> Unit = { SongTapAction(selecting, selection, song, vm, shown, i)() }
        val onLongPress: () -> Unit = ToggleSelectionAction(selection, song)
        // The side padding is pad minus 8 dp, so 16.dp gives 8.dp on each side; pad must be at
        // least 8.dp, because Compose padding rejects negative values.
        Box(Modifier.padding(horizontal = pad - 8.dp), contentAlignment = Alignment.TopStart) {
            SongRow(
                song = song,
                current = isCurrent,
                playing = playing,
                selectMode = selecting,
                selected = onSelected,
                onClick = onTap,
                onLongPress = onLongPress
            ) {
                // The menu gets the same edit, addTo and delete state holders that the caller
                // owns.
                SongMenuContent(song, vm, route, edit, addTo, delete)()
            }
        }
    }
}
