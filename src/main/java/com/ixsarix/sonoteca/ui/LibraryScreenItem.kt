/*
 * Draws one playlist row of the library with its song count, highlighted only in two-pane mode
 * when the shared selection equals "pl" plus its id.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.ixsarix.sonoteca.data.PlaylistInfo
import com.ixsarix.sonoteca.util.plural

@Composable
fun LazyItemScope.LibraryScreenItem(
    index: Int, items: List<PlaylistInfo>, pad: Dp, twoPane: Boolean,
    selected: MutableState<String>, vm: AppViewModel,
) {
    val p = items[index]
    // The click handler is rebuilt only when twoPane, selected, p or vm change.
    LibRow(p.name, "Playlist · ${plural(p.count, "canción", "canciones")}", pad,
        twoPane && selected.value == "pl${p.id}", remember(twoPane, selected, p, vm) { LibraryPlaylistRowAction(twoPane, p, vm, selected) }) { LibraryPlaylistRowIcon(p) }
}
