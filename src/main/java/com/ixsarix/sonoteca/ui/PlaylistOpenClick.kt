/*
 * Click handler that opens the given online playlist through the view model, with true as the
 * second argument.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.online.OnlineItem

// Tarjeta horizontal de playlists relacionadas: abrir.
internal class PlaylistOpenClick(
    private val vm: AppViewModel,
    private val playlist: OnlineItem
) : () -> Unit {
    override fun invoke() {
        vm.openOnlinePlaylist(playlist, true)
    }
}
