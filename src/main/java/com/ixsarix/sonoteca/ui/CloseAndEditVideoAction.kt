/*
 * Clears the shared open flag and stores the video in the edit holder, so observers of both see
 * the change.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.runtime.MutableState
import com.ixsarix.sonoteca.data.Song

internal class CloseAndEditVideoAction(
    private val video: Song,
    private val openState: MutableState<Boolean>,
    private val editState: MutableState<Song?>,
) : () -> Unit {
    override fun invoke() {
        openState.value = false
        editState.value = video
    }
}
