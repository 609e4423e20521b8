/*
 * Adapts a key function of index and item to an index-only key lookup.
 */
package com.ixsarix.sonoteca.ui

internal class SongListKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
