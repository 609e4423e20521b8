/*
 * Picks the text colour for a two-colour brand pair by darkening both colours by one shared factor
 * until white text reaches WCAG AA, and otherwise falls back to dark text. luminance and ratio
 * apply the WCAG 2 formulas to packed 0xRRGGBB ints. deepen and mixWhite scale the channels.
 * inkFor combines these steps, and nothing is stored between calls.
 */
package com.ixsarix.sonoteca.core.plan

import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Garantía de contraste de la identidad: en vez de vetar colores se **corrige** a un tono más
 * oscuro del mismo matiz que sí pasa WCAG AA (≥4.5:1) frente al texto blanco.
 *
 * Lógica PURA y determinista, sin API de Compose: trabaja con ints 0xRRGGBB.
 */
object Contrast {

    /** Umbral WCAG de contraste para texto pequeño. */
    const val MIN = 4.5

    /** Factores multiplicadores del más claro al más oscuro respetando el tono. */
    private val FACTORS = listOf(1.0, 0.90, 0.80, 0.72)

    /** Par de colores tras la corrección y si el texto va claro sobre ellos. */
    data class Ink(val a: Int, val b: Int, val onDark: Boolean) {
        /** Color de texto legible sobre [a] y [b] (blanco u oscuro). */
        val text: Int get() = if (onDark) 0xFFFFFF else INK
    }

    /** Paleta predeterminada del selector: nombre y dos colores 0xRRGGBB. */
    val THEMES: List<Triple<String, Int, Int>> = listOf(
        Triple("Sonoteca",  0xA855F7,  0xEC4899),
        Triple("Océano",    0x06B6D4,  0x3B82F6),
        Triple("Atardecer", 0xF97316,  0xEF4444),
        Triple("Esmeralda", 0x10B981,  0x84CC16),
        Triple("Oro",       0xF59E0B,  0xF97316),
        Triple("Rosa",      0xF472B6,  0xE11D48),
    )

    /** Texto oscuro sobre colores de marca claros. */
    const val INK = 0x0C0D12

    /** Fondo del estado de error. */
    const val ERROR_BG = 0xC0262D

    /**
     * Linearises one 0..255 sRGB channel per WCAG, so 255 gives 1.0 and 0 gives 0. Below the
     * 0.03928 knee the value is simply divided.
     */
    private fun channelLuminance(value: Int): Double {
        val c = value / 255.0
        return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    }

    /** Luminancia relativa WCAG (0..1) de un color 0xRRGGBB. */
    fun luminance(rgb: Int): Double =
        0.2126 * channelLuminance((rgb shr 16) and 0xFF) +
            0.7152 * channelLuminance((rgb shr 8) and 0xFF) +
            0.0722 * channelLuminance(rgb and 0xFF)

    /** Ratio de contraste WCAG entre dos colores (≥4.5 = legible para texto). */
    fun ratio(a: Int, b: Int): Double {
        // The lighter luminance goes on top, so argument order does not matter and the result is
        // at least 1; white against black gives 1.05/0.05 = 21.
        val la = luminance(a)
        val lb = luminance(b)
        val hi = maxOf(la, lb)
        val lo = minOf(la, lb)
        return (hi + 0.05) / (lo + 0.05)
    }

    /** Multiplica cada canal por [f] (f<1 oscurece y sube el contraste frente al blanco). */
    fun deepen(rgb: Int, f: Double): Int {
        // Each channel is scaled, rounded and clamped on its own, so 200 at f=0.8 becomes 160;
        // factors above 1 lighten until clamped at 255.
        fun c(shift: Int): Int = (((rgb shr shift) and 0xFF) * f).roundToInt().coerceIn(0, 255)
        return (c(16) shl 16) or (c(8) shl 8) or c(0)
    }

    /**
     * Mezcla el color con blanco conservando la fracción [amount] del original (1=intacto,
     * 0=blanco). SUBE la luminosidad sin cambiar el tono.
     */
    fun mixWhite(rgb: Int, amount: Double): Int {
        // With amount 0.72, a channel of 0 becomes 0.28×255 = 71.4, rounded to 71, and a 255
        // channel stays 255.
        fun c(shift: Int): Int {
            val ch = ((rgb shr shift) and 0xFF).toDouble()
            return (ch * amount + 255.0 * (1 - amount)).roundToInt().coerceIn(0, 255)
        }
        return (c(16) shl 16) or (c(8) shl 8) or c(0)
    }

    /** Acento claro: el color mezclado con blanco conservando el 72 % del original. */
    fun accentText(rgb: Int): Int = mixWhite(rgb, 0.72)

    /**
     * Oscurece ambos colores con el primer factor que da ≥[MIN] frente al blanco (texto blanco);
     * si ninguno basta, devuelve los originales con texto oscuro.
     */
    fun inkFor(a: Int, b: Int): Ink {
        // Against white, a ratio of at least 4.5 needs luminance ≤ 1.05/4.5 − 0.05 ≈ 0.183. Factor
        // 1.0 is tried first, so a pair that already passes comes back unchanged.
        for (f in FACTORS) {
            val ca = deepen(a, f)
            val cb = deepen(b, f)
            if (minOf(ratio(0xFFFFFF, ca), ratio(0xFFFFFF, cb)) >= MIN) {
                return Ink(ca, cb, true)
            }
        }
        // Reached when even 0.72 leaves either colour too bright; onDark=false makes text return
        // INK.
        return Ink(a, b, false) // último recurso (tintes muy claros): texto oscuro
    }
}
