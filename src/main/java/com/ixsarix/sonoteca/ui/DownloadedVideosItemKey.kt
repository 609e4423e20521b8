/*
 * Adapts a per-item key function to look items up by index.
 */
package com.ixsarix.sonoteca.ui

class DownloadedVideosItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
