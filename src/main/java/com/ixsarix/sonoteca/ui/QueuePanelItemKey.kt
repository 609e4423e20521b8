/*
 * Adapts a two-argument key function into an index-only key lookup over items.
 */
package com.ixsarix.sonoteca.ui

internal class QueuePanelItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
