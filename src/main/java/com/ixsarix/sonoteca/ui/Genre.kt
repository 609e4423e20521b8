/*
 * Holds a genre's display name, its search query and two colors.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.ui.graphics.Color

internal data class Genre(val name: String, val query: String, val a: Color, val b: Color)
