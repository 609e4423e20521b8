package com.ixsarix.sonoteca.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.ixsarix.sonoteca.core.plan.Contrast

/** Los temas del selector, en el orden de [Contrast.THEMES]. */
val sonoThemes: List<SonoTheme> = Contrast.THEMES.map { (name, a, b) ->
    SonoTheme(name, Color(0xFF000000 or a.toLong()), Color(0xFF000000 or b.toLong()))
}

/** El color como 0xRRGGBB, sin alfa. */
fun rgb(c: Color): Int = c.toArgb() and 0xFFFFFF

/** true en Android TV: más espacio y foco visible. */
val LocalIsTv = staticCompositionLocalOf { false }

/** El diseño para el ancho de la ventana; en la TV, el ancho grande. */
fun layoutFor(width: WindowWidthSizeClass, isTv: Boolean): Layout = when {
    isTv || width == WindowWidthSizeClass.Expanded -> Layout.EXPANDED
    width == WindowWidthSizeClass.Medium -> Layout.MEDIUM
    else -> Layout.COMPACT
}

/** Material 3 oscuro con los colores de Sonoteca. */
@Composable
fun SonotecaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = SonoColors.accent, onPrimary = SonoColors.onAccent, secondary = SonoColors.accent2,
            background = SonoColors.bg, onBackground = SonoColors.text,
            surface = SonoColors.surface, onSurface = SonoColors.text, surfaceVariant = SonoColors.surface2,
            onSurfaceVariant = SonoColors.muted, outline = SonoColors.line, error = SonoColors.err,
        ),
        content = content,
    )
}
