/*
 * Gives every index a null content type; items[i] still throws when the index is out of range.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.online.OnlineItem

class OnlineGridContentTypeFunction(private val items: List<OnlineItem>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? { items[i]; return null }
}
