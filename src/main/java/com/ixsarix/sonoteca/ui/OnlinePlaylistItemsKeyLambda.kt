package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.online.OnlineItem

/**
 * Key for OnlinePlaylist lazy items.
 */
internal fun OnlinePlaylistItemsKeyLambda(
    key: (index: Int, item: OnlineItem) -> Any,
    items: List<OnlineItem>
) = { index: Int -> key(index, items[index]) }
