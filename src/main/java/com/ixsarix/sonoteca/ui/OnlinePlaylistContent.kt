/*
 * Holds the view model, a list, an online item, the padding, an optional count, a state, the
 * player state and the download state, and applies them to a LazyListScope when invoked.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import com.ixsarix.sonoteca.core.plan.Entitlement
import com.ixsarix.sonoteca.download.DownloadState
import com.ixsarix.sonoteca.online.OnlineItem
import com.ixsarix.sonoteca.player.PlayerUiState

class OnlinePlaylistContent(
    private val model: AppViewModel,
    private val items: List<OnlineItem>,
    private val playlist: OnlineItem,
    private val pad: Dp,
    private val freeLeft: Int?,
    private val entState: State<Entitlement>,
    private val player: PlayerUiState,
    private val dl: DownloadState
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // Arguments go in field order, followed by the scope.
        onlinePlaylistContent(model, items, playlist, pad, freeLeft, entState, player, dl, scope)
    }
}
