/*
 * Maps each list index to a content type, treating every item as one kind.
 */
package com.ixsarix.sonoteca.ui

internal class QueuePanelContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    // No content type per item: the index is checked, then null is returned.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
