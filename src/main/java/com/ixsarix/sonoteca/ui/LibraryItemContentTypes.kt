/*
 * Maps a list index to the content type chosen for items[index]; a null result is passed through
 * unchanged.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.data.PlaylistInfo

internal class LibraryItemContentTypes(
    private val contentType: (PlaylistInfo) -> Any?,
    private val items: List<PlaylistInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
