/*
 * Chooses what follows the end of the queue: stopAtEnd overrides radio for online tracks, and
 * anything else loops.
 */
package com.ixsarix.sonoteca.core.player

object QueueEnd {
    enum class Action { RADIO, LOOP, STOP }

    fun decide(currentOnline: Boolean, stopAtEnd: Boolean): Action = when {
        stopAtEnd -> Action.STOP
        currentOnline -> Action.RADIO
        else -> Action.LOOP
    }
}
