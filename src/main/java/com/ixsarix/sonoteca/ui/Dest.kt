package com.ixsarix.sonoteca.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Un destino de navegación: ruta, etiqueta e icono. */
internal data class Dest(val route: Route, val label: String, val icon: ImageVector)
