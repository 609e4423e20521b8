/*
 * Turns an item-based key function into an index-based one by looking up items[i].
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.online.OnlineItem

internal class RelatedPlaylistKey(
    private val key: (OnlineItem) -> Any,
    private val items: List<OnlineItem>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
