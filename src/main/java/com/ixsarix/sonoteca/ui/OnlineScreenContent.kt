/*
 * Holds twelve captured values as a single function over LazyListScope, so they can be handed on
 * together and applied to a list scope later.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.Dp
import com.ixsarix.sonoteca.download.DownloadState
import com.ixsarix.sonoteca.player.PlayerUiState

class OnlineScreenContent(
    private val isLink: Boolean,
    private val vm: AppViewModel,
    private val pad: Dp,
    private val columns: Int,
    private val focus: FocusManager,
    private val searching: Boolean,
    private val freeLeft: Int?,
    private val goLink: () -> Unit,
    private val onlineState: State<Boolean>,
    private val voiceAvailable: Boolean,
    private val playerState: State<PlayerUiState>,
    private val dlState: State<DownloadState>
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // Passes the fields in declaration order, then the scope.
        onlineScreenContent(isLink, vm, pad, columns, focus, searching, freeLeft, goLink, onlineState, voiceAvailable, playerState, dlState, scope)
    }
}
