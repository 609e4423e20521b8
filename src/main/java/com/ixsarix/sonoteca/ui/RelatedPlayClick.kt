/*
 * Click handler that passes the tapped index i and the whole r.songs list to vm.playOnline.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.online.Related

// Reproducir cola relacionada: la fuente son r.songs.
internal class RelatedPlayClick(
    private val vm: AppViewModel,
    private val i: Int,
    private val r: Related
) : () -> Unit {
    override fun invoke() {
        vm.playOnline(i, r.songs)
    }
}
