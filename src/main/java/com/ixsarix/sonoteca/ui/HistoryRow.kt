/*
 * Renders the recent-history preview as a horizontally scrolling row of 150dp-wide cards, 12dp
 * apart and inset by pad at both ends. Tapping a card starts online playback of that index within
 * vm.onHistory.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Vista previa del historial reciente dentro de ONLINE: una fila desplazable de
// tarjetas. "Ver todo" (la cabecera) abre el historial completo.
@Composable
internal fun LazyItemScope.HistoryRow(pad: Dp, vm: AppViewModel) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = pad),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val list = vm.onHistory
            // Keys are "h" plus the item id, so each card keeps its state when entries shift; ids
            // must be unique in onHistory, because LazyRow rejects duplicate keys.
            items(list.size, key = { "h${list[it].id}" }) { i ->
                ThumbCard(list[i], Modifier.width(150.dp)) { vm.playOnline(i, vm.onHistory) }
            }
        }
    }
