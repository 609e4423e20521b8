/*
 * Builds the library's lazy column: an optional header, an actions row, a tools row, then one row
 * per playlist, all sharing padding, the two-pane flag, selection state and view model.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixsarix.sonoteca.data.PlaylistInfo
import com.ixsarix.sonoteca.data.Song

@Composable
fun LibraryScreenList(
    m: Modifier, header: Boolean, pad: Dp, liked: Int, twoPane: Boolean, selected: MutableState<String>,
    vm: AppViewModel, songs: State<List<Song>>, playlists: State<List<PlaylistInfo>>, creating: MutableState<Boolean>,
) {
    LazyColumn(modifier = m, contentPadding = PaddingValues(bottom = 24.dp)) {
        if (header) item { LibraryHeaderItem(pad.value, creating) }
        item { LibraryLikedItem(liked, pad.value, twoPane, selected, vm) }
        item { LibrarySongsItem(pad.value, twoPane, selected, vm, songs) }
        // Read once so the count, the keys and the rows below all index the same list.
        val items = playlists.value
        // Keying by id keeps each row's state tied to its playlist when the list reorders.
        items(items.size, key = { items[it].id }) { i -> LibraryScreenItem(i, items, pad, twoPane, selected, vm) }
    }
}
