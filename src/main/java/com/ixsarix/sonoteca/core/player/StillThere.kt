/*
 * Decides when to ask whether the listener is still there and names the minute options, where 0
 * turns the prompt off.
 */
package com.ixsarix.sonoteca.core.player

/**
 * Aviso "¿sigues ahí?": tras N min sin interacción toca preguntar.
 *
 * Aquí vive la decisión: cuándo toca preguntar.
 */
object StillThere {

    /** Primera consulta a los 30 min; "Nunca" apaga la función. */
    const val DEFAULT = 30
    val OPTIONS = listOf(30, 60, 120, 0) // 0 = nunca

    /**
     * Any value other than 0, 60 and 120 is shown as plain minutes, so 30 reads "30 minutos".
     */
    fun label(minutes: Int) = when (minutes) {
        0 -> "Nunca (no preguntar)"
        60 -> "1 hora"
        120 -> "2 horas"
        else -> "$minutes minutos"
    }

    /**
     * ¿Toca preguntar? Mide desde [lastActivityMs]. 0 = nunca.
     */
    fun due(lastActivityMs: Long, nowMs: Long, minutes: Int): Boolean =
        minutes > 0 && (nowMs - lastActivityMs) >= minutes * 60_000L
}
