/*
 * Draws one related playlist as a thumbnail card 150.dp wide, and a click on it opens that
 * playlist.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixsarix.sonoteca.online.OnlineItem

internal class RelatedPlaylistItem(
    private val items: List<OnlineItem>,
    private val vm: AppViewModel
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // The click handler is keyed on vm and the item itself, so it stays tied to that playlist
        // even if its index shifts.
        ThumbCard(item, Modifier.width(150.dp), remember(vm, item) { PlaylistOpenClick(vm, item) })
    }
}
