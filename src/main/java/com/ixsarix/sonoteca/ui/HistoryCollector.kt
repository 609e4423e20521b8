/*
 * Records online songs into history as player state changes. last keeps the last
 * recorded ID between emissions, so repeated states for one song add it once; offline or missing
 * current songs are skipped and leave last unchanged.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.player.PlayerUiState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Anota en el historial cada canción en línea que empieza a sonar, sin repetir
 * la última anotada.
 */
internal class HistoryCollector(
    private val model: AppViewModel,
) : FlowCollector<PlayerUiState> {
    private var last: Long? = null

    override suspend fun emit(value: PlayerUiState) {
        // Only consecutive repeats are dropped: states A, A, B, A record A, B, A.
        val nuevo = value.current?.takeIf {
            it.isOnline && it.id != last
        }
        if (nuevo != null) {
            last = nuevo.id
            model.addToHistory(nuevo)
        }
    }
}
