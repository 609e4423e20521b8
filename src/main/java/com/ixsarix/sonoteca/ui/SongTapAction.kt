/*
 * Handles a tap on a song row: in selection mode it toggles the song's id, and otherwise it hands
 * the shown list and index to vm.play.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixsarix.sonoteca.data.Song

internal class SongTapAction(
    private val selecting: Boolean,
    private val selection: SnapshotStateList<Long>,
    private val song: Song,
    private val vm: AppViewModel,
    private val shown: List<Song>,
    private val i: Int,
) : () -> Unit {
    override fun invoke() {
        // The selection holds ids, not Song objects, so membership is checked by song.id.
        if (selecting) if (selection.contains(song.id)) selection.remove(song.id) else selection.add(song.id)
        else vm.play(shown, i)
    }
}
