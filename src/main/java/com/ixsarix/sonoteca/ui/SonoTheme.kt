package com.ixsarix.sonoteca.ui

import androidx.compose.ui.graphics.Color

/** A named accent pair the user can pick as the app theme. */
data class SonoTheme(val name: String, val accent: Color, val accent2: Color)
