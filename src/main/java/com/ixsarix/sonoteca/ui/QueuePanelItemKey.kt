/*
 * Adapts a two-argument key function into an index-only key lookup over items.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.data.Song

internal class QueuePanelItemKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
