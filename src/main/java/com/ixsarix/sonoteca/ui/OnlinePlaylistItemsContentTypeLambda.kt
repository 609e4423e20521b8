package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.online.OnlineItem

/**
 * ContentType for OnlinePlaylist lazy items; every item has a null content type.
 */
internal fun OnlinePlaylistItemsContentTypeLambda(
    items: List<OnlineItem>
): (Int) -> Any? = { index: Int ->
    items[index]
    null
}
