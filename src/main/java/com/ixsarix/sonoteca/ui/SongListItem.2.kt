/*
 * Renders one song row inside a lazy list. It takes the song at index i of items and works out
 * three flags: whether the song is the player's current track, whether the player is playing, and
 * whether the song's id is in the shared selection. It passes those flags and the tap and
 * long-press handlers to SongRow, and it puts SongRowMenu in the row's trailing slot.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixsarix.sonoteca.data.Song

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
    playerState: State<Player>,
    route: Route,
    edit: MutableState<Boolean>,
    addTo: MutableState<Boolean>,
    delete: MutableState<Boolean>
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
        val onTap: () -> Unit = { SongTapAction(selecting, selection, song, vm, shown, i) }
        val onLongPress: () -> Unit = { SongLongPressAction(selection, song) }
        // The side padding is pad minus 8 dp, so 16.dp gives 8.dp on each side; pad must be at
        // least 8.dp, because Compose padding rejects negative values.
        Box(Modifier.padding(horizontal = pad - 8.dp), contentAlignment = Alignment.TopStart) {
            SongRow(
                song = song,
                current = isCurrent,
                playing = playing,
                selecting = selecting,
                selected = onSelected,
                onTap = onTap,
                onLongPress = onLongPress
            ) {
                // The menu gets the same edit, addTo and delete state holders that the caller
                // owns.
                SongRowMenu(song, vm, route, edit, addTo, delete)
            }
        }
    }
}
