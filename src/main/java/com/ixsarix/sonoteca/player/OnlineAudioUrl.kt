package com.ixsarix.sonoteca.player

import com.ixsarix.sonoteca.online.OnlineSource

/**
 * Resuelve la URL de audio de un vídeo de YouTube; si el id estaba marcado en
 * `freshIds`, se quita de ahí y se pide una resolución nueva.
 */
internal suspend fun audioUrlFor(engine: PlaybackEngine, id: String): String =
    OnlineSource.audioUrl("https://www.youtube.com/watch?v=$id", engine.freshIds.remove(id))
