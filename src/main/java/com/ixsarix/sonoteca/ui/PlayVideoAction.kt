/*
 * Starts playback of a video list at the first position equal to the chosen video, then sets
 * nowPlayingOpen.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.data.Song

internal class PlayVideoAction(
    private val vm: AppViewModel,
    private val videos: List<Song>,
    private val video: Song,
) : () -> Unit {
    override fun invoke() {
        vm.play(videos, videos.indexOf(video)); vm.nowPlayingOpen = true
    }
}
