/*
 * Returns null for every playlist, so no playlist gets a distinct value from this selector.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.data.PlaylistInfo

internal class LibraryItemDefaultContentType : (PlaylistInfo) -> Any? {
    override fun invoke(playlist: PlaylistInfo): Any? {
        return null
    }
}
