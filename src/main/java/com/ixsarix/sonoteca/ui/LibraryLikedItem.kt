/*
 * Draws the "Me gusta" row with the liked count as a playlist subtitle. In two-pane mode a click
 * writes the key "liked" to the shared selected state, and the row is highlighted while that key
 * stays selected. In single-pane mode the click navigates to Route.Liked instead.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.ixsarix.sonoteca.util.plural

@Composable
internal fun LazyItemScope.LibraryLikedItem(liked: Int,
    pad: Float,
    twoPane: Boolean,
    selected: MutableState<String>,
    vm: AppViewModel) {
    
        // liked is a plain Int fixed when the item is built, not a State, so the subtitle
        // changes only when a new item is made.
        val s = "Playlist · ${plural(liked, "canción", "canciones")}"
        // Highlight is never shown in single pane, even if selected still holds "liked".
        val z = twoPane && selected.value == "liked"
        val onClick: () -> Unit = {
            if (twoPane) selected.value = "liked"
            else vm.navigate(Route.Liked)
        }
        LibRow(
            "Me gusta",
            s,
            pad.dp,
            z,
            onClick,
            likedRowIcon
        )
    
}
