/*
 * A content-type function that returns null for every item.
 */
package com.ixsarix.sonoteca.ui

object NullContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
