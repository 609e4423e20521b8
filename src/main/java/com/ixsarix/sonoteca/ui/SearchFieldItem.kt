/*
 * Supplies a lazy-list item that draws a search field bound both ways to a shared filter state, so
 * typing rewrites the same filter that other list code reads.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.SearchFieldItem(filter: MutableState<String>,
    pad: Dp,) {
    val filter = filter
    // Horizontal padding comes from the caller's pad, while the vertical padding is fixed at 8
    // dp.
    SearchField(
        value = filter.value,
        onChange = { filter.value = it },
        placeholder = "Buscar en esta lista",
        modifier = Modifier.padding(horizontal = pad, vertical = 8.dp),
    )
}
