/*
 * Renders one search-result entry of a lazy list by index and picks the row type from
 * item.isPlaylist. The player and download states are read through their State objects during
 * composition, so a change in either recomposes the entry. Click handlers are remembered, so
 * recomposition reuses them.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ixsarix.sonoteca.download.DownloadState
import com.ixsarix.sonoteca.online.OnlineItem
import com.ixsarix.sonoteca.player.PlayerUiState

// Item de resultado de búsqueda: playlist o canción, con la fila correspondiente.
internal class OnlineItemContent(
    private val items: List<OnlineItem>,
    private val pad: Dp,
    private val vm: AppViewModel,
    private val playerState: State<PlayerUiState>,
    private val dlState: State<DownloadState>
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Horizontal padding is pad minus 8.dp; for example, pad 16.dp leaves 8.dp on each side.
        Box(Modifier.padding(horizontal = pad - 8.dp), contentAlignment = Alignment.TopStart) {
            // The playlist click is cached per item and the song click per index i, because
            // OnlineRowClick only receives the position.
            if (item.isPlaylist) PlaylistRow(item, remember(vm, item) { OpenPlaylistAction(vm, item) })
            else OnlineRow(vm, item, playerState.value, dlState.value, remember(vm, i) { PlayOnlineAction(vm, i) })
        }
    }
}
