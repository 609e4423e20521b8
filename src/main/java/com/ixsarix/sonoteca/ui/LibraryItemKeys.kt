/*
 * Turns a per-playlist key selector into the index-based form by looking up items[index]; an index
 * outside items throws.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.data.PlaylistInfo

internal class LibraryItemKeys(
    private val key: (PlaylistInfo) -> Any,
    private val items: List<PlaylistInfo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
