/*
 * Fills a song's menu and turns each action into a write to caller-owned state: the song to edit,
 * the ids to add to a playlist, or the songs to delete.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixsarix.sonoteca.data.Song

internal class SongMenuContent(
    private val song: Song,
    private val vm: AppViewModel,
    private val route: Route,
    private val edit: MutableState<Song?>,
    private val addTo: MutableState<List<Long>>,
    private val delete: MutableState<List<Song>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SongMenu(
            song = song, vm = vm,
            inPlaylistId = (route as? Route.Playlist)?.id,
            onEdit = { edit.value = song },
            onAddToPlaylist = { addTo.value = listOf(song.id) },
            onDelete = { delete.value = listOf(song) },
        )
    }
}
