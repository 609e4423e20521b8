/*
 * Draws the "Todas las canciones" row, whose subtitle counts the songs held in a State. The click
 * follows the same two-pane rule as the liked row, using the key "songs": in two-pane mode it sets
 * selected, otherwise it navigates to Route.Songs.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.ixsarix.sonoteca.data.Song
import com.ixsarix.sonoteca.util.plural

@Composable
internal fun LazyItemScope.LibrarySongsItem(pad: Float,
    twoPane: Boolean,
    selected: MutableState<String>,
    vm: AppViewModel,
    songs: State<List<Song>>) {
    
        // Reading songs.value subscribes this item to the list, so the count recomposes when
        // songs change; an empty list passes 0 to plural.
        val s = plural(songs.value.size, "canción", "canciones")
        // This key must match the one the click writes below, or the row would never
        // highlight.
        val z = twoPane && selected.value == "songs"
        val onClick: () -> Unit = {
            if (twoPane) selected.value = "songs"
            else vm.navigate(Route.Songs)
        }
        LibRow(
            "Todas las canciones",
            s,
            pad.dp,
            z,
            onClick,
            songsRowIcon
        )
    
}
