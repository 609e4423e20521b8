/*
 * Adds the given song IDs to the playlist through the view model, passing its name as well, then
 * calls onDone right after that call.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.data.PlaylistInfo

/** Acción "añadir a esta playlist" de una fila: añade las canciones a [playlist] y
 *  avisa con [onDone]. */
internal class PlaylistPickerAddAction(
    private val vm: AppViewModel,
    private val playlist: PlaylistInfo,
    private val songIds: List<Long>,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.addToPlaylist(playlist.id, songIds, playlist.name); onDone()
    }
}
