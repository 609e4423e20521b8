/*
 * Adapts a key function of index and item to an index-only key lookup.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.data.Song

internal class SongListKeyLambda(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
