/*
 * Shows the "Explora por género" section title as a single lazy-list item, inset horizontally by
 * pad with no vertical padding.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Título de la sección de géneros
internal class GenreHeader(private val pad: Dp) {
    @Composable
    operator fun invoke(scope: LazyItemScope) =
        SectionTitle("Explora por género", Modifier.padding(pad, 0.dp))
}
