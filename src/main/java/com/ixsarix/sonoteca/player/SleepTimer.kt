/*
 * Three ways a sleep timer can stop playback: at a fixed time, when the song ends, or when the
 * queue ends.
 */
package com.ixsarix.sonoteca.player

/**
 * Temporizador de apagado: a una hora concreta ([SleepTimer.At], `epochMs` en milisegundos Unix),
 * al terminar la canción o al terminar la cola. Lo aplica [PlaybackEngine.setSleepTimer].
 */
public sealed interface SleepTimer {
    public data class At(val epochMs: Long) : SleepTimer
    public data object EndOfSong : SleepTimer
    public data object EndOfQueue : SleepTimer
}
