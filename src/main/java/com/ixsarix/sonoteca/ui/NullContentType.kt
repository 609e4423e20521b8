/*
 * A content-type function that returns null for every item.
 */
package com.ixsarix.sonoteca.ui

class NullContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = NullContentType()
    }
}
