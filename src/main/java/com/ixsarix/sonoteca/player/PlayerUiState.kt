package com.ixsarix.sonoteca.player

import com.ixsarix.sonoteca.core.player.RepeatMode
import com.ixsarix.sonoteca.data.Song
import com.ixsarix.sonoteca.online.Related

/**
 * Estado observable por la interfaz del reproductor.
 *
 * @property current canción actualmente en curso, o null.
 * @property isPlaying true si el reproductor está sonando.
 * @property shuffle true si el orden aleatorio está activo.
 * @property repeat modo de repetición activo.
 * @property queue cola mostrada.
 * @property queueIndex posición dentro de [queue] de la pista actual (-1 si no aplica).
 * @property volume volumen del reproductor.
 * @property message mensaje puntual (p. ej. "Temporizador: música detenida"); null = sin mensaje activo.
 * @property loading true mientras se carga.
 * @property sleep temporizador activo, o null.
 * @property related recomendaciones relacionadas con el elemento en curso, o null.
 * @property stillThere true mientras el aviso «¿sigues ahí?» espera respuesta.
 * @property videoError true si falló el último intento de reproducir vídeo.
 */
data class PlayerUiState(
    val current: Song? = null,
    val isPlaying: Boolean = false,
    val shuffle: Boolean = false,
    val repeat: RepeatMode = RepeatMode.OFF,
    val queue: List<Song> = emptyList(),
    val queueIndex: Int = -1,
    val volume: Float = 0.8f,
    val message: String? = null,
    val loading: Boolean = false,
    val sleep: SleepTimer? = null,
    val related: Related? = null,
    val stillThere: Boolean = false,
    val videoError: Boolean = false,
)
