/*
 * Draws the list's empty-state item, choosing its title from the shared filter text and its hint
 * from the current route.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.EmptyStateItem(route: Route,
    filter: MutableState<String>,) {
    val route = route
    val filter = filter
    EmptyState(
        icon = Icons.Rounded.MusicNote,
        title = if (filter.value.isNotBlank()) "Sin resultados" else "Aquí no hay canciones todavía",
        message = when (route) {
            is Route.Liked -> "Toca el corazón de una canción para guardarla aquí."
            is Route.Playlist -> "Agrega canciones desde el menú ⋮ de cualquier canción."
            else -> "Descarga o importa música."
        },
    )
}
