/*
 * Toggles a song's like by ID in the library; online songs are refused with a toast asking to
 * download first, and the library is left unchanged.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.data.Song

/** Alterna el "me gusta"; una canción en línea primero hay que descargarla. */
internal class LikeAction(private val song: Song, private val model: AppViewModel) {
    suspend operator fun invoke() {
        if (song.isOnline) model.toast("Descárgala para guardarla en Me gusta")
        else model.lib.toggleLike(song.id)
    }
}
