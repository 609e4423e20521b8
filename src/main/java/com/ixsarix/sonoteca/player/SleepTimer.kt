/*
 * Three ways a sleep timer can stop playback: at a fixed time, when the song ends, or when the
 * queue ends.
 */
package com.ixsarix.sonoteca.player

/**
 * Temporizador de apagado: a una hora concreta ([SleepTimer.At], `epochMs` en milisegundos Unix),
 * al terminar la canción o al terminar la cola. Lo aplica [PlaybackEngine.setSleepTimer].
 */
sealed interface SleepTimer {
    data class At(val epochMs: Long) : SleepTimer
    data object EndOfSong : SleepTimer
    data object EndOfQueue : SleepTimer
}
