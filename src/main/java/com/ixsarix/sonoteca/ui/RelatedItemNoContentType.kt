/*
 * Content-type lookup for related songs that returns null for every index.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.online.OnlineItem

internal class RelatedItemNoContentType(
    private val items: List<OnlineItem>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
