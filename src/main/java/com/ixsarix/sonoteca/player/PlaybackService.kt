package com.ixsarix.sonoteca.player

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.ixsarix.sonoteca.SonotecaApp

/**
 * Servicio de la sesión de medios (notificación, pantalla de bloqueo, auriculares y coche) sobre el
 * motor: los controles externos pasan por [PlaybackEngineSessionPlayer].
 */
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val engine = (application as SonotecaApp).container.engine
        session = MediaSession.Builder(this, PlaybackEngineSessionPlayer(engine, engine.player))
            .setCallback(object : MediaSession.Callback {
                // Items from controllers carry only ids; the session player hands them to the engine.
                override fun onAddMediaItems(
                    mediaSession: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    mediaItems: MutableList<MediaItem>,
                ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(mediaItems)
            })
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        session?.release()
        session = null
        super.onDestroy()
    }
}
