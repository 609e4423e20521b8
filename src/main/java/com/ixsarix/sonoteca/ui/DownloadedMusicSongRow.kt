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

private class DownloadedMusicSongRow(
    private val songs: List<Song>,
    private val vm: AppViewModel,
    private val playerDelegate: State<PlayerUiState>,
    private val editDelegate: MutableState<Song?>,
    private val playlistDelegate: MutableState<Song?>,
    private val deleteDelegate: MutableState<Song?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val s = songs[index]
        val current = playerDelegate.value.current
        // With no current song the left side is null, so the row is not marked current unless s.id
        // is also null.
        val isCurrent = current?.id == s.id
        // isPlaying is player-wide state, so every row gets the same value and only isCurrent
        // differs per row.
        val playing = playerDelegate.value.isPlaying
        SongRow(
            song = s, isPlaying = isCurrent, playing = playing, negative = false, videoSong = false,
            onPlay = { vm.play(songs, index) }, onMore = {},
            menuItems = {
                SongMenu(s, vm, null, onEdit = { editDelegate.value = s }, onAddToPlaylist = { playlistDelegate.value = s }, onDelete = { deleteDelegate.value = s })
            },
        )
    }
}
