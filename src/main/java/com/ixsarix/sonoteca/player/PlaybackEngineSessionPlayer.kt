/*
 * Wraps the ExoPlayer given to the media session, so external controllers act on the engine
 * instead of driving the player directly. Next and previous are always advertised and are routed
 * to the engine's queue. Transport calls record activity on the engine before acting. Media items
 * a controller sets never reach the wrapped player; they are handed to the engine for conversion
 * and playback.
 */
package com.ixsarix.sonoteca.player

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Player expuesto a la sesión de medios para clientes externos. Anuncia siempre los comandos
 * de siguiente/anterior y los redirige a la cola propia del motor; los `MediaItem` que llegan
 * desde fuera se convierten y se reproducen mediante [PlaybackEngine.playExternal].
 *
 * @param engine motor principal, receptor de las acciones redirigidas.
 * @param player instancia [ExoPlayer] envuelta.
 */
class PlaybackEngineSessionPlayer(
    private val engine: PlaybackEngine,
    player: ExoPlayer,
) : ForwardingPlayer(player) {

    /**
     * These commands are added even when the wrapped player holds one item or none, because
     * navigation runs through the engine's queue rather than the player's playlist.
     */
    override fun getAvailableCommands(): Player.Commands = super.getAvailableCommands()
        .buildUpon()
        .addAll(
            Player.COMMAND_SEEK_TO_NEXT,
            Player.COMMAND_SEEK_TO_PREVIOUS,
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
        )
        .build()

    /**
     * This checks against the widened set, so controllers see the added commands as available.
     */
    override fun isCommandAvailable(command: Int): Boolean = command in availableCommands

    /**
     * The wrapped player's own "available commands changed" events carry its narrower set; the
     * session's listeners hear the widened one instead.
     */
    override fun addListener(listener: Player.Listener) = super.addListener(widened(listener))

    override fun removeListener(listener: Player.Listener) = super.removeListener(widened(listener))

    private fun widened(listener: Player.Listener) =
        Proxy.newProxyInstance(Player.Listener::class.java.classLoader, arrayOf(Player.Listener::class.java), Widened(listener)) as Player.Listener

    private inner class Widened(val listener: Player.Listener) : InvocationHandler {
        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
            "onAvailableCommandsChanged" -> listener.onAvailableCommandsChanged(availableCommands)
            "equals" -> ((args!![0] as? Proxy)?.let { Proxy.getInvocationHandler(it) } as? Widened)?.listener == listener
            "hashCode" -> listener.hashCode()
            else -> method.invoke(listener, *args.orEmpty())
        }
    }

    /**
     * Any non-empty engine queue counts as having a next and a previous item, whatever the current
     * position.
     */
    override fun hasNextMediaItem(): Boolean = !engine.queue.isEmpty

    override fun hasPreviousMediaItem(): Boolean = !engine.queue.isEmpty

    override fun seekToNext() {
        engine.markActivity()
        engine.next()
    }

    override fun seekToNextMediaItem() {
        engine.markActivity()
        engine.next()
    }

    override fun seekToPrevious() {
        engine.markActivity()
        engine.previous()
    }

    override fun seekToPreviousMediaItem() {
        engine.markActivity()
        engine.previous()
    }

    override fun play() {
        engine.markActivity()
        // While the still-there prompt is pending, play resumes through the engine instead of a
        // plain play.
        if (engine.stillThere) {
            engine.continueAfterBreak()
            return
        }
        // Reproductor inactivo con una canción en cola: se carga la actual desde el inicio.
        if (engine.player.playbackState == Player.STATE_IDLE && engine.queue.current != null) {
            // Position 0 restarts the current song from its beginning.
            engine.playCurrent(0L)
            return
        }
        super.play()
    }

    override fun pause() {
        engine.markActivity()
        super.pause()
    }

    override fun setPlayWhenReady(playWhenReady: Boolean) {
        engine.markActivity()
        if (playWhenReady && engine.stillThere) {
            engine.continueAfterBreak()
            return
        }
        // Misma regla que play(): con el reproductor inactivo se carga la canción actual.
        if (playWhenReady && engine.player.playbackState == Player.STATE_IDLE && engine.queue.current != null) {
            engine.playCurrent(0L)
            return
        }
        // Only pauses, or plays with no pending prompt and no idle reload, reach the wrapped
        // player.
        super.setPlayWhenReady(playWhenReady)
    }

    override fun seekTo(positionMs: Long) {
        engine.markActivity()
        super.seekTo(positionMs)
    }

    /**
     * The start position is ignored, and only the index is forwarded.
     */
    override fun setMediaItems(mediaItems: MutableList<MediaItem>, startIndex: Int, startPositionMs: Long) {
        engine.playExternal(mediaItems, startIndex)
    }

    /**
     * resetPosition is ignored; playback always starts at the first item.
     */
    override fun setMediaItems(mediaItems: MutableList<MediaItem>, resetPosition: Boolean) {
        engine.playExternal(mediaItems, start = 0)
    }

    override fun setMediaItems(mediaItems: MutableList<MediaItem>) {
        engine.playExternal(mediaItems, start = 0)
    }

    override fun setMediaItem(mediaItem: MediaItem) {
        engine.playExternal(mutableListOf(mediaItem), start = 0)
    }

    override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) {
        engine.playExternal(mutableListOf(mediaItem), start = 0)
    }

    override fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean) {
        engine.playExternal(mutableListOf(mediaItem), start = 0)
    }

    override fun prepare() {
        // Prepare is skipped while the engine's player holds no items.
        if (engine.player.mediaItemCount > 0) super.prepare()
    }
}
