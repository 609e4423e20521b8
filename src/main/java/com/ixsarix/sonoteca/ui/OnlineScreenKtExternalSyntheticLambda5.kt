/*
 * Holds the view model, a list, an online item, a float, an optional index, a state, the player
 * state and the download state, and applies them to a LazyListScope when invoked.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.ixsarix.sonoteca.download.DownloadState
import com.ixsarix.sonoteca.online.OnlineItem
import com.ixsarix.sonoteca.player.PlayerUiState

class OnlineScreenKtExternalSyntheticLambda5(
    @JvmField val `f$0`: AppViewModel,
    @JvmField val `f$1`: List<*>,
    @JvmField val `f$2`: OnlineItem,
    @JvmField val `f$3`: Float,
    @JvmField val `f$4`: Int?,
    @JvmField val `f$5`: State<*>,
    @JvmField val `f$6`: PlayerUiState,
    @JvmField val `f$7`: DownloadState
) : Function1<LazyListScope, Any?> {

    override fun invoke(p1: LazyListScope): Any? {
        // Arguments go in field order, f$0 to f$7, followed by the scope.
        return onlinePlaylistContent(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, p1)
    }
}
