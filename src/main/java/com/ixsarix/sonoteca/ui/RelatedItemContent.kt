/*
 * Draws one related song as a thumbnail card 150.dp wide, and a click on it starts playback of the
 * related queue.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixsarix.sonoteca.online.OnlineItem
import com.ixsarix.sonoteca.online.Related

internal class RelatedItemContent(
    private val items: List<OnlineItem>,
    private val vm: AppViewModel,
    private val related: Related
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // The click handler is remembered on i, vm and related, so it is rebuilt when the index or the
        // Related source changes.
        ThumbCard(item, Modifier.width(150.dp), remember(i, vm, related) { RelatedPlayClick(vm, i, related) })
    }
}
