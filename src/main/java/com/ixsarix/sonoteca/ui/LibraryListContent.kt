/*
 * Bundles every value the library list needs into one object that can be passed where a
 * LazyListScope block is expected, so libraryList builds the items when the lazy list runs it. The
 * state objects are held by reference, so writes made inside the list reach the same states the
 * caller reads.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixsarix.sonoteca.data.PlaylistInfo
import com.ixsarix.sonoteca.data.Song

private class LibraryListContent(
    private val twoPane: Boolean,
    private val items: List<PlaylistInfo>,
    private val color: Long,
    private val pad: Float,
    private val showLiked: Boolean,
    private val viewModel: AppViewModel,
    private val route: Route,
    private val spacing: Float,
    private val playlist: PlaylistInfo,
    private val title: String,
    private val songs: List<Song>,
    private val totalDuration: Long,
    private val songsState: State<List<Song>>,
    private val creating: MutableState<Boolean>,
    private val selected: MutableState<String>,
    private val playlists: SnapshotStateList<PlaylistInfo>,
    private val pendingDelete: MutableState<PlaylistInfo?>,
    private val pendingRename: MutableState<PlaylistInfo?>,
    private val menuTarget: MutableState<PlaylistInfo?>,
    private val editTarget: MutableState<PlaylistInfo?>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Arguments follow libraryList's parameter order, with the scope appended last. Several
        // neighbours share a type, such as the four MutableState<PlaylistInfo?> targets, so
        // swapping them would still compile but wire the wrong state.
        libraryList(twoPane, items, color, pad, showLiked, viewModel, route, spacing, playlist, title, songs, totalDuration, songsState, creating, selected, playlists, pendingDelete, pendingRename, menuTarget, editTarget, scope)
    }
}
