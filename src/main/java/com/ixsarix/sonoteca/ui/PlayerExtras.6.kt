/*
 * Renders a per-song download control driven by the view model's shared download state, so the
 * song's current status picks the icon on every recomposition.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixsarix.sonoteca.data.Song
import com.ixsarix.sonoteca.download.ItemStatus

// Shows a check when the song is already downloaded, a spinner while it is being
// fetched, and a download button otherwise.
@Composable
fun OnlineDownloadButton(
    vm: AppViewModel,
    song: Song,
    size: Dp = 52.dp,
    iconSize: Dp = 28.dp,
    tint: Color = Color.White,
) {
    // Collecting the state here means any change in the downloads state recomposes this button.
    val dl by vm.downloads.state.collectAsState()
    // If the song has no youtubeId, or its id is not in the items map, the item is null.
    val item = song.youtubeId?.let { dl.items[it] }
    // A null status and any status not listed below fall through to the download button.
    when (item?.status) {
        // SKIP counts as present, so tapping shows a toast instead of starting another download.
        ItemStatus.DONE, ItemStatus.SKIP -> SIconButton(
            Icons.Rounded.CheckCircle, "Ya está en tu biblioteca",
            { vm.toast("Ya está en tu biblioteca") }, tint = SonoColors.ok,
            size = size, iconSize = iconSize,
        )
        // The box keeps the full button size, so the layout does not shift when the spinner
        // replaces an icon.
        ItemStatus.QUEUED, ItemStatus.DOWNLOADING, ItemStatus.CONVERTING -> Box(
            Modifier.size(size), contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(iconSize), color = SonoColors.accent2Text,
                strokeWidth = 2.dp,
            )
        }
        else -> SIconButton(
            Icons.Rounded.Download, "Descargar",
            { vm.openDownload(song) }, tint = tint, size = size, iconSize = iconSize,
        )
    }
}
