/*
 * Function object that ignores its argument and always returns null.
 */
package com.ixsarix.sonoteca.ui

internal object RelatedPlaylistNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
