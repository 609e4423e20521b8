package com.ixsarix.sonoteca.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Fila de la tabla de beneficios.
 * [free] = cómo se lee el lado gratis de la fila.
 */
internal data class Benefit(val icon: ImageVector, val title: String, val free: String)
