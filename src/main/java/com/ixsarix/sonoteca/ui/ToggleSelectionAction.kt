/*
 * Toggles a song's id in the shared selection list whatever the mode, so one call adds it and the
 * next removes it.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixsarix.sonoteca.data.Song

internal class ToggleSelectionAction(
    private val selection: SnapshotStateList<Long>,
    private val song: Song,
) : () -> Unit {
    override fun invoke() {
        if (selection.contains(song.id)) selection.remove(song.id) else selection.add(song.id)
    }
}
