/*
 * Draws one song row of a lazy list by index, marks it as current when its id matches the player's
 * current song, and sends menu choices into three shared state holders.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixsarix.sonoteca.data.Song
import com.ixsarix.sonoteca.player.PlayerUiState

@Composable
internal fun LazyItemScope.DownloadedMusicSongRow(songs: List<Song>,
    vm: AppViewModel,
    playerState: State<PlayerUiState>,
    editState: MutableState<Song?>,
    playlistState: MutableState<Song?>,
    deleteState: MutableState<Song?>, index: Int) {
    val s = songs[index]
    val current = playerState.value.current
    // With no current song the left side is null, so the row is not marked current unless s.id
    // is also null.
    val isCurrent = current?.id == s.id
    // isPlaying is player-wide state, so every row gets the same value and only isCurrent
    // differs per row.
    val playing = playerState.value.isPlaying
    SongRow(
        song = s, current = isCurrent, playing = playing,
        onClick = { vm.play(songs, index) },
        menu = {
            SongMenu(s, vm, null, onEdit = { editState.value = s }, onAddToPlaylist = { playlistState.value = s }, onDelete = { deleteState.value = s })
        },
    )
}
