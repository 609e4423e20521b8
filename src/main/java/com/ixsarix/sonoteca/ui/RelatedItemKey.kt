/*
 * Turns a key function that takes an index and an item into an index-only lookup for a lazy list.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.online.OnlineItem

// Clave de cada canción relacionada, a partir de su índice y el item.
internal class RelatedItemKey(
    private val key: (Int, OnlineItem) -> Any,
    private val items: List<OnlineItem>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        // Looks up the item at i and returns whatever key gives for it.
        return key(i, items[i])
    }
}
