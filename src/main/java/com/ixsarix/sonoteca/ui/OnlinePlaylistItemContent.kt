/*
 * Builds the per-index content for the playlist's lazy items, so the list calls it once for each
 * visible index. Each call reads the item at that index, insets it and draws it as an OnlineRow
 * whose tap plays from that index.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixsarix.sonoteca.download.DownloadState
import com.ixsarix.sonoteca.online.OnlineItem
import com.ixsarix.sonoteca.player.PlayerUiState

/**
 * Item content for OnlinePlaylist lazy items.
 */
internal fun OnlinePlaylistItemContent(
    items: List<OnlineItem>,
    pad: Dp,
    vm: AppViewModel,
    playerState: PlayerUiState,
    downloadState: DownloadState,
    itemsInlined: List<OnlineItem>
): @Composable LazyItemScope.(Int) -> Unit = { i: Int ->
    val item = items[i]
    Box(Modifier.padding(horizontal = pad - 8.dp)) {
        // The horizontal inset is pad minus 8.dp, so a pad of 24.dp gives 16.dp per side. The tap
        // hands i together with itemsInlined to playOnline.
        OnlineRow(
            vm, item, playerState, downloadState, { vm.playOnline(i, itemsInlined) }
        )
    }
}
