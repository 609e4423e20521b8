/*
 * Index-based content-type lookup that passes items[i] to the item-based contentType function and
 * returns its result.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.online.OnlineItem

internal class RelatedPlaylistContentType(
    private val contentType: (OnlineItem) -> Any?,
    private val items: List<OnlineItem>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
