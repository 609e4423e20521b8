/*
 * Adapts a key lambda taking (index, item) into an index-only key function by looking up items[i].
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.online.OnlineItem

// Claves/tipos por índice con clase nombrada.

class OnlineGridKeyFunction(private val key: (Int, OnlineItem) -> Any, private val items: List<OnlineItem>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
