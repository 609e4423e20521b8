/*
 * Adds the given song IDs to playlist p through the view model, passing its name as well, then
 * calls onDone right after that call.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.data.PlaylistInfo

/** Acción "añadir a esta playlist" de una fila: añade las canciones a [p] y
 *  avisa con [onDone]. */
internal class PlaylistPickerAddAction(
    private val vm: AppViewModel,
    private val p: PlaylistInfo,
    private val songIds: List<Long>,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.addToPlaylist(p.id, songIds, p.name); onDone()
    }
}
