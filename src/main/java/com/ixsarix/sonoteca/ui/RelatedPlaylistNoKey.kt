/*
 * Function object that ignores its argument and always returns null.
 */
package com.ixsarix.sonoteca.ui

internal object RelatedPlaylistNoKey : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
