package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Desplazamiento horizontal con su propio estado recordado. */
private val HorizontalScrollCompatModifier: @Composable Modifier.() -> Modifier = {
    horizontalScroll(rememberScrollState())
}
