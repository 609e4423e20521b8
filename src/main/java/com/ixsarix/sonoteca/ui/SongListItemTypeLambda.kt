/*
 * Adapts an item list to an index-based content-type lookup for a lazy list.
 */
package com.ixsarix.sonoteca.ui

internal class SongListItemTypeLambda(
    private val items: List<Any>,
) : (Int) -> Any? {
    // Items carry no content type.
    override fun invoke(index: Int): Any? {
        // Reading the item still throws on an out-of-range index before null is returned.
        items[index]
        return null
    }
}
