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

private class LibraryLikedItem(
    private val liked: Int,
    private val pad: Float,
    private val twoPane: Boolean,
    private val selected: MutableState<String>,
    private val vm: AppViewModel
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        p2: Composer,
        p3: Int
    ) {
        val composer: Composer = p2
        // Nothing changed since the last composition: reuse the previous output.
        if ((p3 and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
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
    }
}
