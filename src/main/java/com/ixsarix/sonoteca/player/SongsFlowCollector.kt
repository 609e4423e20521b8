/*
 * Collects each new library song list and reconciles the engine with it. It refreshes cached song
 * data, prunes queue ids that no longer exist, and restarts or stops playback when the current
 * track was removed, always ending with publish.
 */
package com.ixsarix.sonoteca.player

import com.ixsarix.sonoteca.data.Song
import kotlinx.coroutines.flow.FlowCollector

/** Sincroniza el motor con cada nueva lista de canciones de la biblioteca. */
internal class SongsFlowCollector(
    private val engine: PlaybackEngine,
) : FlowCollector<List<Song>> {

    override suspend fun emit(value: List<Song>) {
        // Keyed by id; when two songs share an id, associateBy keeps the later one.
        val fresh = value.associateBy { it.id }
        // Actualiza las canciones ya conocidas con los datos recargados.
        engine.songs.keys.toList().forEach { id -> fresh[id]?.let { engine.songs[id] = it } }
        // Negative ids already in the queue count as valid even though the library never lists
        // them, so they are never pruned.
        val valid = fresh.keys + engine.queue.items.filter { it < 0L }
        // For example, queue [3, -1, 7] with library ids {3, 7} passes here and only republishes.
        if (engine.queue.items.all { it in valid }) {
            // Todas las pistas de la cola siguen existiendo: solo se
            // actualiza la interfaz.
            engine.publish()
            return
        }
        val current = engine.queue.current
        if (current != null) {
            // Read before retainOnly changes the queue, so it reflects whether the playing track
            // survived.
            val stillValid = current in valid
            engine.queue.retainOnly(valid)
            // Si la canción en curso fue quitada de la biblioteca, se
            // reproduce la nueva actual o se detiene si la cola quedó vacía.
            if (!stillValid) {
                if (engine.queue.isEmpty) {
                    engine.stop()
                } else {
                    engine.playCurrent()
                }
            }
        }
        engine.publish()
    }
}
