/*
 * Holds the app palette as a singleton. A Compose-observable theme index picks a SonoTheme from
 * sonoThemes, and every accent getter recomputes from it on each read, so composables that read
 * them recompose when the index changes. Contrast supplies the ink endpoints and the adjusted
 * accent text as ARGB ints, which are forced opaque before being wrapped in Color. Surface, text
 * and status tokens are fixed values shared by all themes.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.ixsarix.sonoteca.core.plan.Contrast

/**
 * The app's palette. [accent]/[accent2] and everything derived from them come from the active
 * theme, so changing [themeIndex] re-skins every accent site.
 *
 * The rest of the palette (surfaces/text/status) isn't themed; the theme only swaps ink + accent.
 */
object SonoColors {
    /** Index of the active theme in [sonoThemes]; an out-of-range index falls back to the first theme. */
    var themeIndex by mutableIntStateOf(0)

    /**
     * getOrElse covers both negative and too-large indexes, but sonoThemes must be non-empty or
     * the fallback itself throws.
     */
    private val theme: SonoTheme
        get() = sonoThemes.getOrElse(themeIndex) { sonoThemes[0] }

    /** The accent pair of the active theme. */
    val accent: Color get() = theme.accent
    val accent2: Color get() = theme.accent2

    /** Ink for content drawn on an accent surface, chosen by [Contrast] from the two accent endpoints. */
    private val ink: Contrast.Ink get() =
        Contrast.inkFor(rgb(theme.accent), rgb(theme.accent2))
    /**
     * Ink is a getter, so Contrast.inkFor runs again on every read. The OR sets the alpha byte to
     * full, for example turning 0x00112233 into 0xFF112233, so the color is opaque whatever alpha
     * bits Contrast returns.
     */
    val onAccent: Color get() = Color(ink.text.toLong() or 0xFF000000L)
    /**
     * This is the same ink at 85% alpha, for secondary content on an accent surface.
     */
    val onAccentSoft: Color get() = onAccent.copy(alpha = 0.85f)

    /** Accent as text/icons on the surfaces, adjusted by [Contrast.accentText] for legibility.
     *  The raw versions ([accent]/[accent2]) stay for the gradients. */
    val accentText: Color get() = Color(Contrast.accentText(rgb(theme.accent)).toLong() or 0xFF000000L)
    /**
     * The second accent gets the same legibility adjustment and forced opacity as accentText.
     */
    val accent2Text: Color get() = Color(Contrast.accentText(rgb(theme.accent2)).toLong() or 0xFF000000L)

    /** The accent gradient brush, built from the two ink endpoints of the active theme. */
    val grad: Brush get() = Brush.linearGradient(
        listOf(Color(ink.a.toLong() or 0xFF000000L), Color(ink.b.toLong() or 0xFF000000L))
    )

    // One token set for every theme (themes only swap the accent). The surface layers step up in
    // luminance: Bg < Side < Surface < Surface2 < Hover.
    val bg = Color(0xFF09090D)          // app background (the darkest)
    val side = Color(0xFF0F0F15)        // one step above the background
    val surface = Color(0xFF14141C)     // cards/panels
    val surface2 = Color(0xFF1B1B25)    // raised fill
    val hover = Color(0xFF22222E)       // hover / strongest fill
    val line = Color(0xFF262632)        // hairlines, outlines, row separators
    val text = Color(0xFFF5F5F8)        // primary text
    val muted = Color(0xFF9B9BAD)       // secondary text
    val dim = Color(0xFF6B6B7E)         // tertiary text / hints

    // Status colors.
    val errBg = Color(0xFFC0262D)
    /**
     * Its gray is brighter than Muted but darker than Text, so a placeholder glyph stands out from
     * secondary text without competing with primary text.
     */
    val placeholder = Color(0xFFA6A6B8) // placeholder glyph
    val ok = Color(0xFF34D399)          // success
    val warn = Color(0xFFFBBF24)        // caution
    /**
     * Err is a lighter red than ErrBg, while Ok and Warn have no background counterpart.
     */
    val err = Color(0xFFF87171)         // error

}
