/*
 * Returns null for every playlist, so no playlist gets a distinct value from this selector.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.data.PlaylistInfo

internal class LibraryItemDefaultKey : Function1<PlaylistInfo, Any?> {
    override fun invoke(p1: PlaylistInfo): Any? {
        return null
    }
}
