/*
 * Clears the shared open flag, then plays the video list from the first index equal to the chosen
 * video and sets nowPlayingOpen.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.runtime.MutableState
import com.ixsarix.sonoteca.data.Song

internal class CloseAndPlayVideoAction(
    private val vm: AppViewModel,
    private val videos: List<Song>,
    private val video: Song,
    private val openState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openState.value = false
        vm.play(videos, videos.indexOf(video)); vm.nowPlayingOpen = true
    }
}
