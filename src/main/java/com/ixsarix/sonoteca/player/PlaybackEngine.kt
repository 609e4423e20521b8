/*
 * Plays local files and online tracks through one ExoPlayer that holds only a single MediaItem at
 * a time. The real playlist is a PlayQueue of song ids, and the songs map turns those ids back
 * into Song objects. Skips and track ends go through advance and proceed, which check the
 * queue-end rules, the sleep timer and the still-there pause before playCurrent loads the next
 * item. Online ids are loaded as custom-scheme uris that a resolving data source turns into stream
 * urls, and a muted second player shows the video image, kept in step with the audio by a polling
 * job. Every state change ends in publish, which rebuilds the PlayerUiState exposed through state.
 */
package com.ixsarix.sonoteca.player

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.util.Size
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.ixsarix.sonoteca.core.player.FailStreak
import com.ixsarix.sonoteca.core.player.PlayQueue
import com.ixsarix.sonoteca.core.player.QueueEnd
import com.ixsarix.sonoteca.core.player.RepeatMode
import com.ixsarix.sonoteca.core.player.StillThere
import com.ixsarix.sonoteca.data.LibraryRepository
import com.ixsarix.sonoteca.data.Settings
import com.ixsarix.sonoteca.data.Song
import com.ixsarix.sonoteca.online.OnlineItem
import com.ixsarix.sonoteca.online.OnlineSource
import com.ixsarix.sonoteca.online.Related
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine

/**
 * Motor único para reproducir música local y online. El servicio de sesión
 * recibe el [sessionPlayer] para la MediaSession.
 */
class PlaybackEngine(
    private val context: Context,
    internal val repo: LibraryRepository,
    internal val settings: Settings,
    private val scope: CoroutineScope,
    private val logError: (area: String, message: String) -> Unit = { _, _ -> },
) {
    private var bass: BassBoost? = null

    // Read by proceed: while true, automatic advances never pause to ask whether the listener is
    // still there.
    @Volatile
    var carConnected: Boolean = false

    /** Futuro del MediaController que conecta con el servicio. */
    private var controller: Any? = null

    // Effects are on only when both this flag and settings.eqEnabled are true. The setter calls
    // applyEffects so the change reaches the current audio session at once.
    var eqAllowed: Boolean = false
        set(v) {
            field = v
            applyEffects()
        }

    internal var equalizer: Equalizer? = null
    private var loadJob: Job? = null
    // Id of the song for which prefetchRadio already fired, so the 150 ms ticker triggers at most
    // one radio extension per song.
    private var radioPrefetchedFor: Long? = null
    // Related results belong to the song in relatedFor. loadRelated clears this when the song
    // changes and drops late results meant for an earlier song.
    private var related: Related? = null
    private var relatedFor: Long? = null
    // True while playCurrent builds an online item; publish reports it as loading, the same as
    // buffering.
    internal var resolving = false
    // Online song already retried once after a playback error. playCurrent resets it only when it
    // starts from position 0 and isn't the retry itself.
    private var retriedId: Long? = null
    internal var sleep: SleepTimer? = null
    private var sleepJob: Job? = null
    // Set while askStillThere holds playback; play and togglePlay then go through
    // continueAfterBreak.
    internal var stillThere = false
    private var ticker: Job? = null
    // videoError is shown in the UI, videoFor is the song whose image videoPlayer holds, and
    // videoSync is the job that keeps that image in step with the audio.
    internal var videoError = false
    private var videoFor: Long? = null
    private var videoSync: Job? = null

    // Restores the saved queue modes: a stored repeat name that doesn't parse falls back to OFF,
    // and shuffle is toggled once when the saved flag is on.
    internal val queue = PlayQueue().apply {
        repeat = runCatching { RepeatMode.valueOf(settings.repeat) }.getOrDefault(RepeatMode.OFF)
        if (settings.shuffle) toggleShuffle()
    }

    /** Todas las canciones conocidas, por id, para alimentar las colas. */
    internal val songs = HashMap<Long, Song>()

    /** Ids de YouTube cuyo enlace falló al reproducir: se vuelven a resolver desde la red. */
    internal val freshIds: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /** Convierte las uris `sonoteca-online://<id>` en la url real del audio al abrir el flujo. */
    private val onlineResolver = ResolvingDataSource.Resolver { spec ->
        if (spec.uri.scheme == ONLINE_SCHEME) {
            // The host part of the custom uri carries the track id.
            val id = spec.uri.host.orEmpty()
            // Runs when the data source is opened, so runBlocking holds that opening thread until
            // the url is fetched. audioUrlFor asks for a fresh link only for an id flagged by
            // onPlayerError, so a flag forces at most one fresh lookup.
            val url = runBlocking(Dispatchers.IO) { audioUrlFor(this@PlaybackEngine, id) }
            spec.withUri(Uri.parse(url))
        } else {
            // Local content and file uris pass through unchanged.
            spec
        }
    }

    // The true flag lets the player handle audio focus, and it pauses when headphones unplug. The
    // network wake mode keeps streaming alive while the screen is off. The starting volume comes
    // from settings.
    val player: ExoPlayer = ExoPlayer.Builder(context)
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(
                ResolvingDataSource.Factory(DefaultDataSource.Factory(context), onlineResolver),
            ),
        )
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            true,
        )
        .setHandleAudioBecomingNoisy(true)
        .setWakeMode(C.WAKE_MODE_NETWORK)
        .build()
        .apply { volume = settings.volume }

    /** Reproductor que ve la MediaSession: los saltos pasan por la cola del motor. */
    val sessionPlayer: Player = object : ForwardingPlayer(player) {
        // The player only ever holds one item, so it wouldn't offer next or previous on its own.
        // These commands are added so session controls can reach the engine's queue.
        override fun getAvailableCommands(): Player.Commands =
            super.getAvailableCommands().buildUpon()
                .add(Player.COMMAND_SEEK_TO_NEXT)
                .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                .build()

        // Derived from the overridden availableCommands so both answers always agree.
        override fun isCommandAvailable(command: Int): Boolean = availableCommands.contains(command)

        // When paused for the still-there check, or idle after stop or an error, plain play would
        // do nothing useful. togglePlay resumes through continueAfterBreak or reloads the current
        // song through playCurrent instead.
        override fun play() {
            if (stillThere || player.playbackState == Player.STATE_IDLE) {
                togglePlay()
            } else {
                markActivity()
                super.play()
            }
        }

        // Session skips count as user activity and use the engine's queue, as a manual advance,
        // not the player's playlist.
        override fun seekToNext() {
            markActivity()
            this@PlaybackEngine.next()
        }

        override fun seekToNextMediaItem() {
            markActivity()
            this@PlaybackEngine.next()
        }

        // Goes through the engine's previous rule, which may restart the song rather than change
        // it.
        override fun seekToPrevious() {
            markActivity()
            this@PlaybackEngine.previous()
        }

        override fun seekToPreviousMediaItem() {
            markActivity()
            this@PlaybackEngine.previous()
        }
    }

    // Holds only the persisted modes and volume until the first publish fills in the queue and the
    // current song.
    private val _state = MutableStateFlow(
        PlayerUiState(
            shuffle = queue.shuffle,
            repeat = queue.repeat,
            volume = settings.volume,
        ),
    )
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    init {
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // The ticker is started only when playback begins; its loop stops by itself once
                // the player stops playing.
                if (isPlaying) startTicker()
                publish()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // An end-of-song timer clears itself and leaves the song paused at its start
                // instead of advancing. Any other end is an automatic advance.
                if (playbackState == Player.STATE_ENDED) {
                    if (sleep == SleepTimer.EndOfSong) {
                        sleep = null
                        player.pause()
                        player.seekTo(0L)
                        publish("Temporizador: m\u00fasica detenida")
                        return
                    }
                    advance(true)
                }
                publish()
            }

            // Equalizer and bass boost are bound to an audio session, so a new session needs new
            // effect objects.
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                attachEffects(audioSessionId)
            }

            override fun onPlayerError(error: PlaybackException) {
                val song = queue.current?.let { songs[it] }
                // Un tema online que falla se reintenta una vez con el enlace recién pedido.
                if (song != null && song.isOnline && retriedId != song.id) {
                    // Marks the song and flags its id so the resolver asks for a new link rather
                    // than reusing the one that failed.
                    retriedId = song.id
                    song.youtubeId?.let { freshIds.add(it) }
                    // Resumes where it failed, keeping retriedId set, so a second failure goes to
                    // failAndSkip.
                    playCurrent(player.currentPosition, retry = true)
                    return
                }
                // Offline songs, songs already retried and errors with no known song all go
                // straight to failAndSkip.
                failAndSkip(song, error.errorCodeName)
            }
        })
        scope.launch {
            // Local songs and videos are merged, and entries are added or replaced but never
            // removed, so ids already queued keep resolving.
            val collector = SongsFlowCollector(this@PlaybackEngine)
            combine(repo.songs, repo.videos, ::concatSongLists).collect { all ->
                for (song in all) songs[song.id] = song
                collector.emit(all)
            }
        }
    }

    // FailStreak decides, through fail(), whether another automatic skip is allowed. The ticker
    // reports playback progress to it through progressed.
    private val fails = FailStreak()

    @Volatile
    private var lastActivity = System.currentTimeMillis()

    var crossfade: Boolean = settings.crossfade
        set(v) {
            field = v
            settings.crossfade = v
            // The ticker may have left the player volume scaled down mid-fade, so turning
            // crossfade off restores the saved volume.
            if (!v) player.volume = settings.volume
        }

    /** Reproductor mudo que muestra la imagen de los videos online, sincronizado con el audio. */
    val videoPlayer: ExoPlayer by lazy {
        // Built only when a video image is first needed. It is muted and never repeats, because
        // sound comes from player.
        ExoPlayer.Builder(context).build().apply {
            volume = 0f
            repeatMode = Player.REPEAT_MODE_OFF
        }
    }

    @Volatile
    internal var foreground = true

    // Media ids that aren't numbers or aren't known songs are dropped; if none remain, playSongs
    // does nothing.
    internal fun playExternal(items: List<MediaItem>, start: Int) {
        markActivity()
        scope.launch {
            val list = items.mapNotNull { item -> item.mediaId.toLongOrNull()?.let { songs[it] } }
            // Items named by a browser as "lib:<id>" or "yt:<id>" are resolved there instead.
            if (list.isEmpty()) playExternalItems(items, start) else playSongs(list, start)
        }
    }

    // Returning on an empty list is needed because coerceIn on an empty range throws. The start is
    // clamped, so startIndex 7 in a five-song list starts at index 4.
    fun playSongs(list: List<Song>, startIndex: Int = 0) {
        if (list.isEmpty()) return
        for (song in list) songs[song.id] = song
        queue.set(list.map { it.id }, startIndex.coerceIn(list.indices))
        playCurrent()
    }

    // Order matters: a still-there pause is resumed first, then an idle player is reloaded, and
    // only a prepared player is toggled.
    fun togglePlay() {
        if (queue.current == null) return
        markActivity()
        if (stillThere) {
            continueAfterBreak()
            return
        }
        if (player.playbackState == Player.STATE_IDLE) {
            playCurrent()
            return
        }
        if (player.isPlaying) player.pause() else player.play()
    }

    fun next() = advance(false)

    // Applies end-of-queue rules only at the last item with repeat OFF. Otherwise the queue moves
    // on, and a null from next stops at the start of the song.
    private fun advance(auto: Boolean) {
        if (queue.index >= queue.items.size - 1 && queue.repeat == RepeatMode.OFF) {
            val current = queue.current?.let { songs[it] }
            // The decision gets whether the current song is online and whether an end-of-queue
            // timer applies. The timer counts only for automatic advances, so a manual skip at the
            // end never triggers it.
            when (QueueEnd.decide(current?.isOnline == true, auto && sleep == SleepTimer.EndOfQueue)) {
                QueueEnd.Action.STOP -> {
                    sleep = null
                    player.pause()
                    player.seekTo(0L)
                    publish("Temporizador: termin\u00f3 la lista")
                }
                QueueEnd.Action.LOOP -> {
                    queue.jumpTo(0)
                    proceed(auto)
                }
                QueueEnd.Action.RADIO -> {
                    // The radio fetch is asynchronous. On success the queue moves onto the first
                    // added song; if nothing is found, playback pauses with a message.
                    scope.launch {
                        if (extendRadio()) {
                            queue.next(false)
                            proceed(auto)
                        } else {
                            player.pause()
                            publish("No encontramos m\u00e1s canciones parecidas")
                        }
                    }
                }
            }
            return
        }
        if (queue.next(auto) == null) {
            player.pause()
            player.seekTo(0L)
            publish()
            return
        }
        proceed(auto)
    }

    private fun proceed(auto: Boolean) {
        // Only automatic advances can pause, and never while the car is connected. When
        // StillThere.due finds no activity for the configured minutes, the song that was just
        // advanced to waits instead of loading.
        if (auto && !carConnected &&
            StillThere.due(lastActivity, System.currentTimeMillis(), settings.stillThereMinutes)
        ) {
            askStillThere()
        } else {
            playCurrent()
        }
    }

    // Every failure is logged. Playback skips onward only when the queue has more than one item
    // and fails.fail() allows it; otherwise it pauses, and an online song without internet gets
    // the offline message.
    private fun failAndSkip(song: Song?, reason: String?) {
        val title = song?.title
        // A song titled Lluvia gives “Lluvia” with a leading space; with no song, both messages
        // lose the title.
        val quoted = title?.let { " \u201c$it\u201d" } ?: ""
        logError("reproduccion", "No se pudo reproducir" + quoted + (reason?.let { ": $it" } ?: ""))
        if (queue.items.size > 1 && fails.fail()) {
            publish("No se pudo reproducir$quoted. Pasamos a la siguiente")
            advance(true)
        } else {
            player.pause()
            publish(
                if (!connectedToInternet() && song != null && song.isOnline) {
                    "Sin internet: lo online necesita conexi\u00f3n"
                } else {
                    "No se pudo reproducir$quoted"
                },
            )
        }
    }

    fun markActivity() {
        lastActivity = System.currentTimeMillis()
    }

    // advance has already moved the queue, so the title shown is the upcoming song, and
    // continueAfterBreak plays that same song.
    private fun askStillThere() {
        stillThere = true
        player.pause()
        publish()
        StillThereNotice.show(
            context,
            queue.current?.let { songs[it] }?.title ?: "",
            settings.stillThereMinutes,
        )
    }

    // Does nothing unless a still-there pause is active. It clears the notice before loading the
    // waiting song.
    fun continueAfterBreak() {
        if (!stillThere) return
        stillThere = false
        markActivity()
        StillThereNotice.cancel(context)
        playCurrent()
    }

    /** Suma a la cola canciones parecidas que todavía no estén en ella. */
    private suspend fun extendRadio(): Boolean {
        // Drops ids already queued and tracks of 900,000 ms or more. A duration of 0 means
        // unknown, so such tracks are kept, and at most RADIO_BATCH songs are taken.
        fun fresh(known: Set<Long>, items: List<OnlineItem>?): List<Song> =
            items.orEmpty()
                .map { it.toSong() }
                // descarta pistas de 15 minutos o más
                .filter { it.id !in known && (it.durationMs == 0L || it.durationMs < 900_000L) }
                .take(RADIO_BATCH)

        val known = queue.items.toSet()
        // First tries the related list already cached for the current song, which costs no network
        // call.
        var found = fresh(known, related?.songs)
        if (found.isEmpty()) {
            // Falls back to up to four online songs, latest queue positions first, and stops at
            // the first seed that yields new songs. Lookup failures are ignored.
            val seeds = queue.items.reversed().mapNotNull { songs[it] }.filter { it.isOnline }.take(4)
            for (seed in seeds) {
                val more = runCatching { OnlineSource.related(seed.sourceUrl ?: seed.uri) }.getOrNull()
                found = fresh(known, more?.songs)
                if (found.isNotEmpty()) break
            }
        }
        for (song in found) {
            songs[song.id] = song
            queue.addToEnd(song.id)
        }
        if (found.isNotEmpty()) publish()
        return found.isNotEmpty()
    }

    // Any earlier timed job is cancelled first. Only At starts a job; EndOfSong and EndOfQueue are
    // checked when songs end.
    fun setSleepTimer(t: SleepTimer?) {
        sleepJob?.cancel()
        sleep = t
        if (t is SleepTimer.At) {
            sleepJob = scope.launch { runSleepTimer(t) }
        }
        publish()
    }

    private fun startTicker() {
        // Prevents a second loop when playback restarts while the old loop is still running.
        if (ticker?.isActive == true) return
        ticker = scope.launch { tick() }
    }

    private suspend fun tick() {
        // Polls every 150 ms while playing: it reports progress to the fail streak, checks the
        // radio prefetch and applies the crossfade gain.
        while (coroutineContext.isActive && player.isPlaying) {
            delay(150L)
            if (player.isPlaying) fails.progressed(player.currentPosition)
            prefetchRadio()
            // Crossfade gives way to the sleep timer's own fade-out once that begins, and tracks of
            // unknown length or 12 s and under play at full gain. For a 200 s track, position
            // 750 ms gives 750/1500 = 0.5, position 198 s gives 2000/4000 = 0.5, and mid-song gives
            // 1. The gain never drops below 0.05.
            if (crossfade && player.isPlaying && (sleep as? SleepTimer.At)?.let { it.epochMs <= System.currentTimeMillis() } != true) {
                val duration = player.duration.takeIf { it != C.TIME_UNSET && it > 12_000L }
                val position = player.currentPosition
                // Sube al empezar y baja al terminar cada tema.
                val gain = if (duration == null) 1f else min(
                    1f,
                    min(position / FADE_IN_MS.toFloat(), (duration - position) / FADE_MS.toFloat()),
                ).coerceIn(0.05f, 1f)
                player.volume = settings.volume * gain
            }
        }
    }

    /** Cerca del final del último tema online, busca parecidas para seguir sin corte. */
    private fun prefetchRadio() {
        // Fires only on the last online item with repeat OFF, within 45 s of its end, and once per
        // song.
        val current = queue.current ?: return
        val song = songs[current] ?: return
        if (!song.isOnline) return
        if (radioPrefetchedFor == current || queue.index < queue.items.size - 1 || queue.repeat != RepeatMode.OFF) {
            return
        }
        val duration = player.duration.takeIf { it != C.TIME_UNSET } ?: return
        if (duration - player.currentPosition > 45_000L) return
        // The song is marked even when an end-of-queue timer blocks the fetch, so the check isn't
        // repeated every tick.
        radioPrefetchedFor = current
        if (sleep != SleepTimer.EndOfQueue) {
            scope.launch { extendRadio() }
        }
    }

    // Old effects are released before new ones are made. If an effect can't be created it stays
    // null, and every later use checks for null.
    internal fun attachEffects(session: Int) {
        runCatching {
            equalizer?.release()
            bass?.release()
        }
        equalizer = runCatching { Equalizer(0, session) }.getOrNull()
        bass = runCatching { BassBoost(0, session) }.getOrNull()
        applyEffects()
    }

    // Saved band levels map to bands by index, and missing entries count as 0. Bass boost is
    // enabled only when its strength is above 0.
    private fun applyEffects() {
        val on = eqAllowed && settings.eqEnabled
        equalizer?.let { eq ->
            runCatching {
                val levels = settings.eqLevels
                for (i in 0 until eq.numberOfBands) {
                    eq.setBandLevel(i.toShort(), (levels.getOrNull(i) ?: 0).toShort())
                }
                eq.enabled = on
            }
        }
        bass?.let { b ->
            runCatching {
                if (b.strengthSupported) b.setStrength(settings.bassStrength.toShort())
                b.enabled = on && settings.bassStrength > 0
            }
        }
    }

    /** Frecuencia central de cada banda, en Hz. */
    fun eqBands(): List<Int> {
        val eq = equalizer ?: return emptyList()
        // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz.
        return (0 until eq.numberOfBands).map { eq.getCenterFreq(it.toShort()) / 1000 }
    }

    fun eqRange(): IntRange {
        // Band level range in millibels from the device equalizer; -1500..1500 is used when no
        // equalizer exists.
        equalizer?.bandLevelRange?.let { return IntRange(it[0].toInt(), it[1].toInt()) }
        return IntRange(-1500, 1500)
    }

    // Has one entry per device band, padded with 0, and is empty when there is no equalizer.
    fun eqLevels(): List<Int> = eqBands().indices.map { settings.eqLevels.getOrNull(it) ?: 0 }

    // A full levels list is saved before a single band edit is applied. An out-of-range band
    // leaves the list unchanged, and bass strength is clamped to 0..1000.
    fun setEq(
        enabled: Boolean? = null,
        band: Int? = null,
        level: Int? = null,
        bassStrength: Int? = null,
        levels: List<Int>? = null,
    ) {
        if (enabled != null) settings.eqEnabled = enabled
        if (levels != null) settings.eqLevels = levels
        if (band != null && level != null) {
            val list = eqLevels().toMutableList()
            if (band in list.indices) list[band] = level
            settings.eqLevels = list
        }
        if (bassStrength != null) settings.bassStrength = bassStrength.coerceIn(0, 1000)
        applyEffects()
    }

    fun previous() {
        // The queue gets the position so it can apply its own rule. The engine restarts the song
        // after 3000 ms and otherwise loads whatever the queue now points to.
        queue.previous(player.currentPosition)
        if (player.currentPosition > 3000L) {
            player.seekTo(0L)
            return
        }
        playCurrent()
    }

    fun seekTo(ms: Long) = player.seekTo(ms)

    fun position(): Long = player.currentPosition

    // Before the player knows the length, the stored song duration is used, then 0.
    fun duration(): Long =
        player.duration.takeIf { it != C.TIME_UNSET }
            ?: queue.current?.let { songs[it] }?.durationMs
            ?: 0L

    fun toggleShuffle() {
        queue.toggleShuffle()
        settings.shuffle = queue.shuffle
        publish()
    }

    fun cycleRepeat() {
        queue.repeat = queue.repeat.cycle()
        settings.repeat = queue.repeat.name
        publish()
    }

    fun setVolume(v: Float) {
        // Player and saved volume get the same clamped value, so 1.4 becomes 1.
        player.volume = v.coerceIn(0f, 1f)
        settings.volume = v.coerceIn(0f, 1f)
        publish()
    }

    fun playNext(song: Song) {
        songs[song.id] = song
        // Playback starts only when the queue was empty; otherwise the addition is just published.
        val empty = queue.isEmpty
        queue.playNext(song.id)
        if (empty) playCurrent() else publish()
    }

    fun addToQueue(song: Song) {
        songs[song.id] = song
        val empty = queue.isEmpty
        queue.addToEnd(song.id)
        if (empty) playCurrent() else publish()
    }

    fun removeFromQueue(position: Int) {
        // Compared with the index before removal, because removing shifts later positions.
        val wasCurrent = position == queue.index
        queue.remove(position)
        if (wasCurrent) {
            if (queue.isEmpty) stop() else playCurrent()
        } else {
            publish()
        }
    }

    fun moveInQueue(from: Int, to: Int) {
        queue.move(from, to)
        publish()
    }

    fun jumpTo(position: Int) {
        if (queue.jumpTo(position) != null) playCurrent()
    }

    fun stop() {
        // Only the player is cleared; the queue keeps its songs, so a later togglePlay from idle
        // reloads the current one.
        player.stop()
        player.clearMediaItems()
        publish()
    }

    fun clearMessage() {
        _state.value = _state.value.copy(message = null)
    }

    internal fun playCurrent(resumeAt: Long = 0L, retry: Boolean = false) {
        val song = queue.current?.let { songs[it] } ?: return
        // A fresh start gives the song its one retry again; a resume or a retry keeps the mark.
        if (resumeAt == 0L && !retry) retriedId = null
        // Cancelling the previous load stops a quick second skip from racing the first one's
        // setMediaItem and play.
        loadJob?.cancel()
        publish()
        loadJob = scope.launch {
            stopVideoImage()
            startPlayback(song, resumeAt)
        }
    }

    fun setForeground(fg: Boolean) {
        // Going to the background drops the image. Returning to the foreground reloads it at the
        // audio's current position.
        if (foreground == fg) return
        foreground = fg
        val current = queue.current?.let { songs[it] }
        if (!fg) {
            stopVideoImage()
        } else if (current != null && current.isOnline && current.isVideo) {
            scope.launch { prepareVideoImage(current, player.currentPosition) }
        }
    }

    // Returns true only when a url was found and the song is still current. videoError is set only
    // when the url lookup itself failed.
    internal suspend fun prepareVideoImage(song: Song, at: Long): Boolean {
        videoError = false
        val url = runCatching { OnlineSource.videoUrl(song.sourceUrl ?: song.uri) }.getOrNull()
        if (url != null && queue.current == song.id) {
            videoFor = song.id
            videoPlayer.setMediaItem(MediaItem.fromUri(url), at)
            videoPlayer.playWhenReady = false
            videoPlayer.prepare()
            startVideoSync(song.id)
            publish()
            return true
        }
        videoError = url == null
        publish()
        return false
    }

    /** Espera hasta 12 s a que audio e imagen estén listos para arrancar juntos. */
    internal suspend fun waitBothReady(song: Song): Boolean {
        val until = System.currentTimeMillis() + 12_000
        // Gives up early if the song changes or the video player reports an error.
        while (System.currentTimeMillis() < until && queue.current == song.id) {
            if (videoPlayer.playerError != null) return false
            if (player.playbackState == Player.STATE_READY && videoPlayer.playbackState == Player.STATE_READY) {
                return true
            }
            delay(100L)
        }
        return false
    }

    // keepError lets the sync loop stop the image while keeping its error visible.
    internal fun stopVideoImage(keepError: Boolean = false) {
        videoSync?.cancel()
        if (videoFor != null) {
            videoPlayer.stop()
            videoPlayer.clearMediaItems()
        }
        videoFor = null
        if (!keepError) videoError = false
        publish()
    }

    /** Mantiene la imagen pegada al audio: salta si se aleja mucho, si no ajusta la velocidad. */
    private fun startVideoSync(id: Long) {
        videoSync?.cancel()
        videoSync = scope.launch {
            var lastSeek = 0L
            while (isActive && videoFor == id) {
                if (videoPlayer.playerError != null) {
                    videoError = true
                    stopVideoImage(keepError = true)
                    break
                }
                // The image follows the audio's play and pause state on every 250 ms pass.
                videoPlayer.playWhenReady = player.isPlaying
                if (videoPlayer.playbackState == Player.STATE_READY && player.playbackState == Player.STATE_READY) {
                    // For audio at 10,000 ms and video at 8,800 ms, the drift is 1,200 ms, so the
                    // video jumps to 10,150 ms. Jumps happen at most once per 2 s; a drift between
                    // 300 and 1,000 ms speeds the video up to 1.08 or slows it to 0.92, and within
                    // 300 ms the speed goes back to 1.
                    val drift = player.currentPosition - videoPlayer.currentPosition
                    val now = System.currentTimeMillis()
                    if (abs(drift) > 1000L && now - lastSeek > 2000L) {
                        videoPlayer.seekTo(player.currentPosition + 150)
                        lastSeek = now
                    } else if (abs(drift) > 300L) {
                        videoPlayer.setPlaybackSpeed(if (drift > 0L) 1.08f else 0.92f)
                    } else if (videoPlayer.playbackParameters.speed != 1f) {
                        videoPlayer.setPlaybackSpeed(1f)
                    }
                }
                delay(250L)
            }
        }
    }

    internal fun loadRelated(song: Song) {
        // Fetches once per song. Songs are appended only while this song is still last, repeat is
        // OFF and no end-of-queue timer is set, using the same 15-minute and batch limits as
        // extendRadio.
        if (relatedFor == song.id) return
        relatedFor = song.id
        related = null
        scope.launch {
            val result = runCatching { OnlineSource.related(song.sourceUrl ?: song.uri) }.getOrNull()
                ?: return@launch
            if (relatedFor != song.id) return@launch
            related = result
            if (queue.index == queue.items.size - 1 && queue.repeat == RepeatMode.OFF &&
                sleep != SleepTimer.EndOfQueue
            ) {
                val known = queue.items.toSet()
                result.songs
                    .map { it.toSong() }
                    // descarta pistas de 15 minutos o más
                    .filter { it.id !in known && (it.durationMs == 0L || it.durationMs < 900_000L) }
                    .take(RADIO_BATCH)
                    .forEach {
                        songs[it.id] = it
                        queue.addToEnd(it.id)
                    }
            }
            publish()
        }
    }

    // Appends without starting playback, even when the queue was empty.
    fun queueOnline(list: List<Song>) {
        for (song in list) {
            songs[song.id] = song
            queue.addToEnd(song.id)
        }
        publish()
    }

    private fun connectedToInternet(): Boolean {
        // Reports the active network's internet capability; false when there is no active network.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    internal fun connectService() {
        // The async build is started once; keeping its future makes later calls do nothing.
        if (controller != null) return
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        controller = MediaController.Builder(context, token).buildAsync()
    }

    /** Carátula del tema como JPEG, o null si no tiene. */
    internal fun artworkBytes(song: Song): ByteArray? {
        val uri = Uri.parse(song.uri)
        val thumbnail: Bitmap? = if (Build.VERSION.SDK_INT >= 29 && uri.scheme == "content") {
            runCatching { context.contentResolver.loadThumbnail(uri, Size(512, 512), null) }.getOrNull()
        } else {
            null
        }
        val bitmap = thumbnail ?: run {
            val retriever = MediaMetadataRetriever()
            try {
                if (uri.scheme == "file") retriever.setDataSource(uri.path) else retriever.setDataSource(context, uri)
                retriever.embeddedPicture?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            } catch (e: Exception) {
                null
            } finally {
                runCatching { retriever.release() }
            }
        } ?: return null
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
        return stream.toByteArray()
    }

    // By default the current message is kept, so only explicit messages and clearMessage change
    // it. Related results are exposed only while the current song is online.
    internal fun publish(message: String? = _state.value.message) {
        val list = queue.items.mapNotNull { songs[it] }
        val current = queue.current?.let { songs[it] }
        _state.value = PlayerUiState(
            current,
            player.isPlaying,
            queue.shuffle,
            queue.repeat,
            list,
            queue.index,
            settings.volume,
            message,
            resolving || player.playbackState == Player.STATE_BUFFERING,
            sleep,
            related.takeIf { current?.isOnline == true },
            stillThere,
            videoError,
        )
    }

    // The fade lengths set the crossfade gain in tick, and RADIO_BATCH caps how many songs one
    // radio lookup adds.
    companion object {
        private const val FADE_IN_MS = 1500L
        private const val FADE_MS = 4000L
        const val ONLINE_SCHEME = "sonoteca-online"
        private const val RADIO_BATCH = 10
    }
}
