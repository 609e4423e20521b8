/*
 * Click handler that passes the tapped index and the whole related.songs list to vm.playOnline.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.online.Related

// Reproducir cola relacionada: la fuente son related.songs.
internal class RelatedPlayClick(
    private val vm: AppViewModel,
    private val index: Int,
    private val related: Related
) : () -> Unit {
    override fun invoke() {
        vm.playOnline(index, related.songs)
    }
}
