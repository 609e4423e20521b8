package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixsarix.sonoteca.data.LibraryStats

// Staggered grid item of the settings screen that shows its content inside a card.
internal fun SettingsCardItem(
    vm: AppViewModel,
    stats: State<LibraryStats>
): @Composable LazyStaggeredGridItemScope.() -> Unit = {
    Card { LibraryCardContent(vm, stats) }
}
