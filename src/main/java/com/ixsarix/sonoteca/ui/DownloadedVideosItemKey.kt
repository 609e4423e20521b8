/*
 * Adapts a per-item key function to look items up by index.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.data.Song

class DownloadedVideosItemKey(private val key: (Song) -> Any, private val items: List<Song>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
