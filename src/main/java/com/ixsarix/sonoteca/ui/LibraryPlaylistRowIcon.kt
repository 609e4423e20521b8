/*
 * Draws a playlist's cover art as the leading icon of its library row, reading only the
 * PlaylistInfo captured when it was created.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixsarix.sonoteca.data.PlaylistInfo

@Composable
internal fun LibraryPlaylistRowIcon(info: PlaylistInfo) {
    // The fixed 56 dp size gives every playlist icon the same size whatever the art.
    PlaylistCoverArt(info, Modifier.size(56.dp))
}
