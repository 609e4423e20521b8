/*
 * Counts playback failures in a row, allows skips up to max, and clears the count once playback
 * passes two seconds.
 */
package com.ixsarix.sonoteca.core.player

/**
 * Racha de fallos seguidos al reproducir.
 *
 * Se corta tras [max] fallos seguidos, pero cualquier avance positivo (>2 s
 * reproducidos) resetea el contador.
 */
class FailStreak(private val max: Int = 3) {
    var count = 0
        private set

    /** Registra un fallo. Devuelve si todavía se puede saltar a la siguiente. */
    fun fail(): Boolean = ++count <= max

    /** El motor avanzó de verdad: la racha, olvidada. */
    fun progressed(positionMs: Long) {
        if (positionMs > PLAYED_MS) count = 0
    }

    fun reset() { count = 0 }

    companion object {
        const val PLAYED_MS = 2_000L
    }
}
