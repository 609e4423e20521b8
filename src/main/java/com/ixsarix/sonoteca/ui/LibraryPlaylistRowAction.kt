/*
 * Click handler for one playlist row: in two-pane mode it stores "pl" plus the id in selected,
 * otherwise it navigates to that playlist's route.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.runtime.MutableState

import com.ixsarix.sonoteca.data.PlaylistInfo

internal class LibraryPlaylistRowAction(
    private val twoPane: Boolean,
    private val info: PlaylistInfo,
    private val vm: AppViewModel,
    private val selected: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // For id 7 the key is "pl7"; the prefix keeps playlist keys apart from "liked" and
        // "songs".
        if (twoPane) selected.value = "pl" + info.id
        else vm.navigate(Route.Playlist(info.id))
    }
}
