/*
 * Groups the online items to download with an optional playlist name.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.online.OnlineItem

/**
 * Lo que se baja. El título es [playlistName], o si falta el de la primera canción,
 * o vacío.
 */
data class DownloadTarget(val items: List<OnlineItem>, val playlistName: String? = null) {
    /**
     * A non-null name, even an empty one, always wins; with no name, the first item's title, and
     * an empty list gives "".
     */
    val title: String get() = playlistName ?: items.firstOrNull()?.title.orEmpty()
}
