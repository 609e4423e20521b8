/*
 * Maps a grid index to its item's content type through the given function.
 */
package com.ixsarix.sonoteca.ui

class DownloadedVideosItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
