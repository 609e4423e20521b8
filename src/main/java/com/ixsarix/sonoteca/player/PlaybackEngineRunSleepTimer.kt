/*
 * Runs an At sleep timer. A time already past means no wait. The timer then fades out, pauses,
 * restores the volume and clears the active timer.
 */
package com.ixsarix.sonoteca.player

import kotlinx.coroutines.delay

/**
 * Espera hasta el instante del temporizador, atenúa el volumen en 10 pasos de 1 s, pausa,
 * restaura el volumen original y avisa.
 */
internal suspend fun PlaybackEngine.runSleepTimer(timer: SleepTimer.At) {
    val wait = (timer.epochMs - System.currentTimeMillis()).coerceAtLeast(0L)
    delay(wait)
    val base = settings.volume
    for (i in 10 downTo 1) {
        // With a base of 0.8, the volume steps through 0.8, 0.72 and on down to 0.08.
        player.setVolume(base * i / 10)
        delay(1000)
    }
    player.pause()
    player.setVolume(base)
    sleep = null
    publish("Temporizador: música detenida")
}
