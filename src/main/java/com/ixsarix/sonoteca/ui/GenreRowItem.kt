/*
 * Lays out one row of genre tiles for a lazy list: the class is itself a composable LazyItemScope
 * lambda, so an instance can be passed as item content. Each tile gets equal weight, and tapping
 * it starts an online search with that genre's query.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.GenreRowItem(pad: Dp,
    genres: List<Genre>,
    columns: Int,
    viewModel: AppViewModel,) {
    Row(
        modifier = Modifier.padding(horizontal = pad, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // onlineSearch writes the genre's query into onQuery, so a later filter change searches
        // that query again.
        genres.forEach { g ->
            GenreTile(g,
                Modifier.weight(1f),
                { viewModel.onlineSearch(g.query) })
        }
        // rellena la última fila para que las celdas mantengan el mismo ancho
        // (si no, una celda sola se estira a todo el ancho)
        repeat(columns - genres.size) {
            // For example, columns 3 with 2 genres adds one empty box, while a count of zero
            // or less adds none.
            Box(Modifier.weight(1f))
        }
    }
}
