package com.ixsarix.sonoteca.online

/** Filtro de búsqueda en YouTube: la etiqueta de la píldora y el filtro de contenido de NewPipe. */
enum class OnlineFilter(val label: String, val newPipe: String) {
    SONGS("Canciones", "music_songs"),
    VIDEOS("Videos", "videos"),
    PLAYLISTS("Playlists", "playlists"),
}
