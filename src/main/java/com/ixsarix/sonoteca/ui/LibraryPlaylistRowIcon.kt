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

private class LibraryPlaylistRowIcon(
    private val info: PlaylistInfo
) : Function2<Composer, Int, Unit> {
    @Composable
    override fun invoke(
        p1: Composer,
        p2: Int
    ) {
        val composer: Composer = p1
        // Nothing changed since the last composition: reuse the previous output.
        if ((p2 and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The fixed 56 dp size gives every playlist icon the same size whatever the art.
            PlaylistCoverArt(info, Modifier.size(56.dp))
        }
    }
}
