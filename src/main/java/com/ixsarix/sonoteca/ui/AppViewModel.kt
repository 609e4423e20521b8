/*
 * Holds the app's UI state as Compose state and StateFlows, and turns user actions into calls on
 * the shared container's library, playback engine, download manager, account, settings and
 * updater. Library data comes in as flows turned into eager StateFlows. Navigation is a back stack
 * of Route values, and overlays are boolean flags that back() closes in a fixed order. Most
 * actions launch on viewModelScope and report to the user through the messages flow. Server-bound
 * actions go through withServer, which leaves a retryable ServerProblem instead of running. The
 * init block starts long-lived collectors that resend support reports, end the payment wait,
 * record online history and sync after downloads.
 */
package com.ixsarix.sonoteca.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixsarix.sonoteca.AppContainer
import com.ixsarix.sonoteca.SonotecaApp
import com.ixsarix.sonoteca.account.AccountManager
import com.ixsarix.sonoteca.core.auth.Reach
import com.ixsarix.sonoteca.core.auth.UpdateAccess
import com.ixsarix.sonoteca.core.auth.UpdateInfo
import com.ixsarix.sonoteca.core.auth.VersionCheck
import com.ixsarix.sonoteca.core.library.TagParser
import com.ixsarix.sonoteca.core.plan.LimitReason
import com.ixsarix.sonoteca.core.plan.MediaKind
import com.ixsarix.sonoteca.core.plan.Qualities
import com.ixsarix.sonoteca.core.plan.Quality
import com.ixsarix.sonoteca.core.support.Diagnostics
import com.ixsarix.sonoteca.core.support.SupportCategory
import com.ixsarix.sonoteca.core.support.SupportReport
import com.ixsarix.sonoteca.core.support.SupportResult
import com.ixsarix.sonoteca.core.support.SupportRules
import com.ixsarix.sonoteca.core.update.UpdatePolicy
import com.ixsarix.sonoteca.data.HistoryEntry
import com.ixsarix.sonoteca.data.LibraryStats
import com.ixsarix.sonoteca.data.Song
import com.ixsarix.sonoteca.download.Analysis
import com.ixsarix.sonoteca.download.AnalyzeResult
import com.ixsarix.sonoteca.download.DlEntry
import com.ixsarix.sonoteca.download.DownloadManager
import com.ixsarix.sonoteca.download.StartResult
import com.ixsarix.sonoteca.online.OnlineFilter
import com.ixsarix.sonoteca.online.OnlineItem
import com.ixsarix.sonoteca.online.OnlineSource
import com.ixsarix.sonoteca.player.PlaybackEngine
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Estado de la app: navegación, biblioteca, reproductor, buscador online,
 * descargas, cuenta, soporte y actualizaciones.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    /** Se marca cuando una descarga arrancó desde el buscador online. */
    internal var fromOnline = false
    /**
     * The current online search, kept so that a newer search can cancel it before it writes
     * results.
     */
    private var onSearchJob: Job? = null
    /**
     * The cast requires the Application to be SonotecaApp; any other Application fails with
     * ClassCastException when the view model is built.
     */
    val container: AppContainer = (app as SonotecaApp).container
    internal val lib = container.library

    /**
     * Eagerly started, so these lists are collected from construction on; until the library's
     * first emission each one reads as empty.
     */
    val songs = lib.songs.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val videos = lib.videos.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val playlists = lib.playlists.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val history = lib.history.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Reads as all-zero stats until the library's stats flow first emits.
     */
    val stats = lib.statsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, LibraryStats(0, 0, 0))

    /**
     * These getters read the container on every access rather than caching a reference.
     */
    val account: AccountManager get() = container.account
    val engine: PlaybackEngine get() = container.engine
    val downloads: DownloadManager get() = container.downloads
    /** `true` mientras hay internet. */
    val online: StateFlow<Boolean> get() = container.connectivity.online

    /**
     * The back stack always starts at Online. route reads last(), which throws on an empty list,
     * so every change must leave at least one entry.
     */
    val stack = mutableStateListOf<Route>(Route.Online)
    /**
     * The current screen is the top of the stack.
     */
    val route: Route get() = stack.last()
    /**
     * These overlay flags are checked by back() before the stack itself is popped.
     */
    var nowPlayingOpen by mutableStateOf(false)
    var queueOpen by mutableStateOf(false)
    var videoFull by mutableStateOf(false)
    var sleepOpen by mutableStateOf(false)
    var stillThereOptions by mutableStateOf(false)
    /** Minutos del aviso "¿Sigues ahí?"; inicia de la configuración. */
    var stillThereMinutes by mutableStateOf(container.settings.stillThereMinutes)

    /**
     * Writes the setting and the observable value together, so the UI and the stored value agree.
     */
    fun setStillThere(minutes: Int) {
        container.settings.stillThereMinutes = minutes
        stillThereMinutes = minutes
    }

    var eqOpen by mutableStateOf(false)
    /** Botones "Vídeo" y "Letras" de la cabecera de Reproduciendo. */
    var videoOpen by mutableStateOf(false)
    var lyricsOpen by mutableStateOf(false)
    var premiumBannerClosed by mutableStateOf(false)
    /**
     * Library tab index: navigate resets it to 0 when Library is entered from another route, and
     * openHistory sets it to 3.
     */
    var libraryTab by mutableStateOf(0)

    /** Abre el Historial, que vive como pestaña dentro de Mi biblioteca. */
    fun openHistory() {
        // navigate must run first, because entering Library from elsewhere resets the tab to 0 and
        // would undo the choice.
        navigate(Route.Library)
        libraryTab = 3
    }

    /** Resuelve una entrada del historial a una canción jugable. */
    fun historySong(e: HistoryEntry, library: Map<Long, Song>): Song? {
        // A library song found by its id wins. Otherwise the song is rebuilt from the YouTube id.
        // With neither, the result is null, for example an entry whose songId 7 is missing from
        // the map and that has no youtubeId.
        e.songId?.let { id -> library[id]?.let { return it } }
        val yt = e.youtubeId ?: return null
        // Duration goes to whole seconds by integer division, so 215900 ms becomes 215.
        return OnlineItem(
            yt,
            "https://www.youtube.com/watch?v=$yt",
            e.title,
            e.artist,
            e.durationMs / 1000,
            OnlineSource.thumbFor(yt),
            isVideo = e.kind == Song.KIND_VIDEO,
        ).toSong()
    }

    /**
     * Plays the whole day as a queue, starting at the tapped entry.
     */
    fun playHistory(day: List<HistoryEntry>, index: Int, library: Map<Long, Song>) {
        // return toast(...) works because toast returns Unit, so the function exits after showing
        // the message.
        val s = historySong(day[index], library) ?: return toast("Esta canción ya no está disponible")
        if (s.isOnline && !online.value) return toast("Conéctate a internet para escuchar esta canción")
        // When offline, online songs are dropped, so the engine gets only items it can play.
        // Entries that resolve to null are skipped too.
        val songs = day.mapNotNull { historySong(it, library) }.filter { online.value || !it.isOnline }
        // The start index is found again by id in the filtered list. If it were missing, -1 would
        // be coerced to 0 and playback would start at the first song.
        engine.playSongs(songs, songs.indexOfFirst { it.id == s.id }.coerceAtLeast(0))
    }

    /**
     * .let {} throws away the Job, so the function returns Unit.
     */
    fun removeFromHistory(key: String) = viewModelScope.launch { lib.removeFromHistory(key) }.let {}

    fun clearHistory() = viewModelScope.launch {
        lib.clearHistory()
        toast("Historial borrado")
    }.let {}

    /** Cambia el color de Sonoteca al instante (sin reiniciar) y lo recuerda. */
    fun setTheme(i: Int) {
        // Applies the color in memory first, then stores the index so the init block can restore
        // it on the next start.
        SonoColors.themeIndex = i
        container.settings.theme = i
    }
    /**
     * Changes the engine's behaviour and the flag that the UI observes.
     */
    fun toggleCrossfade(on: Boolean) { engine.crossfade = on; crossfade = on }

    /** Si el crossfade (mezcla suave entre pistas) está activado. Inicia de la configuración. */
    var crossfade by mutableStateOf(container.settings.crossfade)

    /**
     * Always closes the now-playing view. A top-level route clears the stack and becomes its only
     * entry. Any other route is skipped when it equals the current top, so opening
     * Route.Playlist(5) twice pushes it once.
     */
    fun navigate(r: Route) {
        nowPlayingOpen = false
        // This check reads route before the stack changes, so it compares against the screen being
        // left.
        if (r == Route.Library && route != Route.Library) libraryTab = 0
        if (r.isTopLevel) stack.clear() else if (stack.last() == r) return
        stack.add(r)
    }
    /**
     * The checks run in priority order, and each one consumes a single back press. The result is
     * false only on the Online root with nothing open, which tells the caller that the press was
     * not handled here.
     */
    fun back(): Boolean = when {
        videoFull -> { videoFull = false; true }
        // An open online playlist is closed before the now-playing or queue overlays, but only
        // while the Online route is showing.
        route == Route.Online && onPlaylist != null -> { onPlaylist = null; true }
        nowPlayingOpen -> { nowPlayingOpen = false; true }
        queueOpen -> { queueOpen = false; true }
        stack.size > 1 -> { stack.removeAt(stack.lastIndex); true }
        // A lone root other than Online is replaced by Online. From a Library root, one back press
        // shows Online and the next returns false.
        stack.last() != Route.Online -> { stack[0] = Route.Online; true }
        else -> false
    }

    /**
     * The flow has no replay, so toasts sent while nothing collects are dropped. If 8 are already
     * waiting for a slow collector, tryEmit fails and the message is lost.
     */
    val messages = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /**
     * tryEmit does not suspend, so this can be called from plain functions as well as coroutines.
     */
    fun toast(msg: String) { messages.tryEmit(msg) }
    fun play(list: List<Song>, index: Int) = engine.playSongs(list, index)
    fun move(from: Int, to: Int) = engine.moveInQueue(from, to)

    /**
     * These library actions return their Job, and any error thrown inside surfaces through the
     * coroutine scope.
     */
    fun like(s: Song) = viewModelScope.launch { LikeAction(s, this@AppViewModel)() }

    fun editSong(s: Song, title: String, artist: String, album: String) =
        viewModelScope.launch { lib.edit(s.id, title, artist, album); toast("Datos guardados") }

    fun deleteSongs(list: List<Song>, deleteFile: Boolean) = viewModelScope.launch { DeleteSongsAction(list, this@AppViewModel, deleteFile)() }

    /**
     * When open is true, the new playlist is pushed as soon as its id is known.
     */
    fun createPlaylist(name: String, songIds: List<Long> = emptyList(), open: Boolean = true) = viewModelScope.launch {
        val id = lib.createPlaylist(name, songIds)
        toast(if (songIds.isEmpty()) "Playlist creada" else "Playlist creada con tus canciones")
        if (open) navigate(Route.Playlist(id))
    }

    fun renamePlaylist(id: Long, name: String) = viewModelScope.launch { lib.renamePlaylist(id, name) }
    fun deletePlaylist(id: Long) = viewModelScope.launch {
        // Removes every stack entry for the deleted playlist, so back can never land on it.
        lib.deletePlaylist(id); stack.removeAll { it is Route.Playlist && it.id == id }
        // If the playlist was the only entry the stack is now empty, and route would throw, so
        // Library is put back. The toast after the semicolon runs in every case.
        if (stack.isEmpty()) stack.add(Route.Library); toast("Playlist eliminada")
    }

    /**
     * addToPlaylist returns how many songs were actually added; 0 means all of them were already
     * there.
     */
    fun addToPlaylist(id: Long, songIds: List<Long>, name: String) = viewModelScope.launch {
        val added = lib.addToPlaylist(id, songIds)
        toast(if (added == 0) "Ya estaba en “$name”" else "Agregada a “$name”")
    }

    fun removeFromPlaylist(playlistId: Long, song: Song) =
        viewModelScope.launch { lib.removeFromPlaylist(playlistId, song.id); toast("Quitada de la playlist") }

    fun playlistSongs(id: Long): Flow<List<Song>> = lib.playlistSongs(id)

    // ── Sync ─────────────────────────────────────────────────────────────
    var syncing by mutableStateOf(false)

    /**
     * The syncing flag keeps a second call from starting while one is running. Failures are
     * swallowed by runCatching, leaving r null and showing no toast.
     */
    fun sync(announce: Boolean = false) = viewModelScope.launch {
        if (syncing) return@launch; syncing = true
        val r = runCatching { lib.syncSonoteca() }.getOrNull()
        syncing = false
        // For example, added 1 and removed 3 gives "1 canción nuevas · 3 quitadas", and 0 and 0
        // gives the up-to-date message.
        if (announce && r != null) toast(if (r.added == 0 && r.removed == 0) "Tu biblioteca está al día"
            else "${plural(r.added)} nuevas · ${r.removed} quitadas")
    }

    /**
     * Singular only for exactly 1; 0 and every other count take the plural form.
     */
    private fun plural(n: Int) = if (n == 1) "1 canción" else "$n canciones"

    /** Filtra resultados con la misma lógica inteligente de tildes/espacios. */
    fun filter(list: List<Song>, q: String): List<Song> = if (q.isBlank()) list
        else list.filter { TagParser.matches(q, it.title, it.artist, it.album) }

    // ── Dialog de compra de Premium ──────────────────────────────────────
    /** Calidad Premium que motivó el dialog, o null. */
    var upgradeShown by mutableStateOf<Quality?>(null)
    /** Motivo opcional que se muestra en el dialog en lugar de uno genérico. */
    var upgradeReason by mutableStateOf<String?>(null)
    /**
     * Whether the purchase dialog is showing, separate from the quality and reason it displays.
     */
    var upgradeOpen by mutableStateOf(false)
    /** Si estamos esperando que se confirme el pago. */
    var awaitingPayment by mutableStateOf(false)

    /**
     * An explicit reason wins. Otherwise a reason is built from the quality's label and detail.
     * When both are null, upgradeReason is null.
     */
    fun showUpgrade(q: Quality? = null, reason: String? = null) { upgradeShown = q; upgradeReason = reason ?: q?.let { "“${it.label}” (${it.detail}) es Premium" }; upgradeOpen = true }

    /**
     * Reads the current plan's limits when the message is built, so the numbers shown match the
     * active entitlement.
     */
    private fun limitText(reason: LimitReason) = when (reason) {
        LimitReason.DAILY -> "Usaste tus ${container.account.entitlement.value.features.downloadsPerDay} descargas gratis de hoy"
        LimitReason.PLAYLIST -> "En el plan gratis las playlists se descargan hasta ${container.account.entitlement.value.features.playlistMaxItems} canciones"
    }

    /**
     * online tells whether the request came from the online search, which changes both the flag
     * and which toasts are shown.
     */
    private fun handleStart(r: StartResult, online: Boolean) {
        when (r) {
            is StartResult.Locked -> showUpgrade(r.quality)
            is StartResult.Limited -> showUpgrade(reason = limitText(r.reason))
            is StartResult.Started -> {
                // Only set here, never cleared.
                if (online) fromOnline = true
                // A null count shows nothing, 1 uses the singular and any other value the plural,
                // so 4 gives " · te quedan 4 hoy".
                val left = when (val d = r.remainingToday) { null -> ""; 1 -> " · te queda 1 hoy"; else -> " · te quedan $d hoy" }
                when {
                    // A cut takes precedence: the toast reports what was queued and the upgrade
                    // dialog explains the limit. With queued 3 and a DAILY cut, both appear.
                    r.cut != null -> { toast("Se descargan ${plural(r.queued)}$left"); showUpgrade(reason = limitText(r.cut!!)) }
                    // Nothing was queued because every item was skipped as already downloaded.
                    r.queued == 0 && r.skipped > 0 -> toast("Ya lo tienes en Descargado")
                    // Online requests always get a toast, in singular or plural form, plus the
                    // remaining count if there is one.
                    online -> toast((if (r.queued == 1) "Descargando…" else "Descargando ${plural(r.queued)}…") + left)
                    // Non-online starts show a toast only when there is a remaining count;
                    // otherwise they stay silent.
                    left.isNotEmpty() -> toast("Descargando$left")
                }
            }
        }
    }

    /** Problema de conexión con el servidor, con su acción de reintento; null = ningún error activo. */
    var problem by mutableStateOf<ServerProblem?>(null)

    /** Ejecuta [block] solo si el servidor responde; si no, deja un [problem] con reintento. */
    fun withServer(action: String, block: suspend () -> Unit): Job = viewModelScope.launch {
        // The local connectivity check runs first, so no server call is made while offline. Every
        // retry closure relaunches withServer with the same block, so a retry checks again.
        if (!online.value) { problem = ServerProblem(action, true) { withServer(action, block) }; return@launch }
        // Offline and Down both leave a problem instead of running the block; the flag passed is
        // true for Offline and false for Down.
        when (container.account.reach()) {
            Reach.Ok -> block()
            Reach.Offline -> problem = ServerProblem(action, true) { withServer(action, block) }
            Reach.Down -> problem = ServerProblem(action, false) { withServer(action, block) }
        }
    }
    /** Abre una página de la web confirmando primero que el servidor responde. */
    fun openAccountPage(action: String, url: String, ctx: Context, afterOpen: () -> Unit = {}) =
        withServer(action) {
            // NEW_TASK is added because ctx need not be an Activity. runCatching turns a failure
            // to start the activity, such as no app handling the URL, into a toast.
            if (runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isFailure)
                toast("No se encontró un navegador")
            // Runs whether or not the page opened.
            afterOpen()
        }

    /**
     * Without announce, the refresh runs directly with no reach check and no problem state. With
     * announce, it goes through withServer and reports the result.
     */
    fun refreshAccount(announce: Boolean = false): Job =
        if (!announce) viewModelScope.launch { container.account.refresh() }
        else withServer("revisar tu pago") {
            // The status before the refresh is kept so that newly Premium can be told apart from
            // already Premium.
            val before = container.account.entitlement.value.isPremium
            container.account.refresh()
            val after = container.account.entitlement.value
            if (announce) toast(when {
                after.isPremium && !before -> "¡Listo! Ya eres Premium"
                after.isPremium -> "Tu plan Premium está activo"
                else -> "Aún no vemos tu pago. Inténtalo en unos minutos"
            })
        }

    /**
     * Playback stops before the account is logged out.
     */
    fun logout() = viewModelScope.launch { engine.stop(); container.account.logout() }

    /** Aviso que la pantalla de soporte muestra arriba del formulario; null = ninguno. */
    var supportFeedback by mutableStateOf<String?>(null)

    /** Si un reporte de soporte está en vuelo. */
    var supportSending by mutableStateOf(false)

    // Held by a resend of the saved reports, so a second one waits and finds them sent.
    private val resendLock = Mutex()

    /** Datos del dispositivo y de la app que se adjuntan a un reporte de soporte. */
    fun diagnostics(): Diagnostics = Diagnostics(
        app_version = "0.3.4-beta",
        os = "Android ${Build.VERSION.RELEASE} · ${Build.MANUFACTURER} ${Build.MODEL}",
        ytdlp = downloads.engineVersion(),
        youtube_conectado = downloads.hasCookies.value,
        plan = container.account.entitlement.value.plan,
        premium = container.account.entitlement.value.isPremium,
        errores_recientes = container.errors.recent(15),
    )

    /** Envía un reporte de soporte. Solo usuarios Premium. Si el servicio no
     *  está disponible o no se alcanza, el reporte se guarda para reenviarlo
     *  después (ver [resendPendingSupport]). */
    fun sendSupport(category: SupportCategory, message: String, attach: Boolean, onSent: () -> Unit) = viewModelScope.launch {
        // Non-Premium users get the upgrade dialog and nothing is sent.
        if (!container.account.entitlement.value.isPremium) { showUpgrade(null, "Ayuda y soporte directo con Premium"); return@launch }
        // validate returns an error message to show, or null when the report may be sent.
        val invalid = SupportRules.validate(category, message); if (invalid != null) { toast(invalid); return@launch }
        // The message is trimmed, and createdAt is an ISO-8601 time with its offset, cut to whole
        // seconds by zeroing the nanoseconds.
        val report = SupportReport(category.id, message.trim(), "0.3.4-beta",
            diagnostics = if (attach) diagnostics() else null, created_at = OffsetDateTime.now().withNano(0).toString())
        // The sending flag covers only the network call.
        supportSending = true
        val result = container.account.sendSupport(report)
        supportSending = false
        when (result) {
            is SupportResult.Sent -> { toast("Recibimos tu reporte #${result.id}. Te responderemos a tu correo"); onSent() }
            is SupportResult.NotAvailable, is SupportResult.Unreachable -> {
                // The report is kept in the outbox for resendPendingSupport, and onSent still
                // runs, so the form behaves as if it had been sent.
                container.supportOutbox.save(report)
                toast("Guardamos tu reporte y lo enviaremos solo en cuanto sea posible"); onSent()
            }
            is SupportResult.Forbidden -> showUpgrade(null, result.message)
            // RateLimited is matched by equality, without is, so it is a single object.
            SupportResult.RateLimited -> toast("Enviaste varios reportes seguidos. Inténtalo en un rato")
            is SupportResult.Error -> toast(result.message)
        }
    }

    /** Reenvía los reportes de soporte guardados, solo con conexión y Premium.
     *  Los enviados o rechazados por permisos se borran; ante cualquier otro
     *  resultado se detiene y deja el resto para otra vez. */
    internal fun resendPendingSupport() = viewModelScope.launch {
        // Does nothing unless the device is online and the user is Premium, the same condition the
        // init collector watches.
        if (!online.value || !container.account.entitlement.value.isPremium) return@launch
        // Goes through the outbox in the order pending() returns, stopping at the first report
        // that is neither sent nor forbidden. One resend runs at a time, so none is sent twice.
        resendLock.withLock {
            for ((file, report) in container.supportOutbox.pending()) {
                when (container.account.sendSupport(report)) {
                    is SupportResult.Sent, is SupportResult.Forbidden -> container.supportOutbox.remove(file)
                    else -> break
                }
            }
        }
    }

    /** Versión nueva disponible y cómo se puede acceder a ella, o null. */
    var update by mutableStateOf<UpdateAccess?>(null)

    /** Revisa si hay versión nueva; con [announce] informa el resultado al usuario. */
    fun checkForUpdate(announce: Boolean = true): Job = viewModelScope.launch {
        // One timestamp serves both the policy check and the stored last-check time.
        val now = System.currentTimeMillis()
        // lastUpdateCheck is stored only for Available or UpToDate, so a failed check does not
        // delay the next one.
        if (!UpdatePolicy.shouldCheck(container.settings.lastUpdateCheck, now, announce)) return@launch
        // Offline: the retry problem appears only when the user asked; automatic checks end
        // silently.
        if (!online.value) { if (announce) problem = ServerProblem("buscar actualizaciones", true) { checkForUpdate(true) }; return@launch }
        when (val r = container.account.checkVersion(online.value)) {
            is VersionCheck.Available -> {
                container.settings.lastUpdateCheck = now
                // decide may return null, for example when the entitlement gives no access; the
                // function then returns and leaves update as it was.
                update = UpdateAccess.decide(r.info, container.account.entitlement.value) ?: return@launch
                // The newly announced version's dialog opens clean, not on an earlier attempt's failure.
                container.updater.reset()
            }
            VersionCheck.UpToDate -> { container.settings.lastUpdateCheck = now; if (announce) toast("Ya tienes la última versión") }
            is VersionCheck.Failed -> if (announce) problem = ServerProblem("buscar actualizaciones", r.reach == Reach.Offline) { checkForUpdate(true) }
        }
    }

    /** Descarga e instala la actualización; sin internet ofrece reintentar a través de [problem]. */
    fun startUpdate(info: UpdateInfo): Job = viewModelScope.launch {
        // Offline: a retryable problem is raised and the updater is not called.
        if (!online.value) { problem = ServerProblem("descargar la actualización", true) { startUpdate(info) }; return@launch }
        container.updater.run(info)
    }

    // ── Buscador online ──────────────────────────────────────────────────
    var onQuery by mutableStateOf("")
    /**
     * Online search state: filter, results, loading flag and error text.
     */
    var onFilter by mutableStateOf(OnlineFilter.SONGS)
    var onResults by mutableStateOf<List<OnlineItem>>(emptyList())
    var onLoading by mutableStateOf(false)
    var onError by mutableStateOf<String?>(null)

    /**
     * The default argument lets callers rerun the current query, for instance after changing
     * onFilter.
     */
    fun onlineSearch(q: String = onQuery) {
        // A blank query is ignored and no state changes.
        val text = q.trim(); if (text.isEmpty()) return
        onQuery = text
        // Offline sets only the error; earlier results stay and any running search is not
        // cancelled.
        if (!online.value) { onError = "Sin internet. Lo descargado lo tienes en “Descargado”."; return }
        // Cancelling here makes the older search throw CancellationException, which the failure
        // branch below ignores.
        onSearchJob?.cancel()
        onSearchJob = viewModelScope.launch {
            onLoading = true; onError = null
            // runCatching also catches this coroutine's own cancellation, which is why the failure
            // branch checks for it.
            runCatching { OnlineSource.search(text, onFilter) }
                .onSuccess { onResults = it; if (it.isEmpty()) onError = "No se encontró nada para “$text”" }
                .onFailure {
                    // Una búsqueda reemplazada por otra no toca el estado de la nueva.
                    if (it is CancellationException) return@launch
                    onError = "No se pudo buscar. Revisa tu conexión e inténtalo de nuevo."
                    // The failure is also logged under the "online" tag with the query and the
                    // exception message.
                    container.errors.add("online", "Búsqueda “$text”: ${it.message}")
                }
            // Runs after success or a real failure; a cancelled search has returned already,
            // leaving onLoading as the newer search set it.
            onLoading = false
        }
    }

    /** Últimas canciones de YouTube escuchadas, guardadas en la configuración. */
    var onHistory by mutableStateOf<List<OnlineItem>>(loadHistory())

    /**
     * Parses the tab-separated text that addToHistory writes.
     */
    private fun loadHistory(): List<OnlineItem> = OnlineSource.parseHistory(container.settings.onlineHistory)

    /**
     * Songs without a YouTube id are not recorded.
     */
    internal fun addToHistory(s: Song) {
        val yt = s.youtubeId ?: return
        val item = OnlineItem(yt, s.sourceUrl ?: s.uri, s.title, s.artist, s.durationMs / 1000, OnlineSource.thumbFor(yt))
        // Newest first, with no duplicate ids, kept to 20 entries. Playing b with history [a, b,
        // c] gives [b, a, c].
        onHistory = (listOf(item) + onHistory.filter { it.id != yt }).take(20)
        // Una línea por ítem, campos separados por tabulador.
        container.settings.onlineHistory = onHistory.joinToString("\n") {
            // Five fields per line: id, title, channel, duration in seconds and thumbnail. Tabs
            // and newlines inside a field become spaces, so one line still splits into five
            // fields.
            listOf(it.id, it.title, it.channel, it.durationSec, it.thumb)
                .joinToString("\t") { field -> field.toString().replace('\t', ' ').replace('\n', ' ') }
        }
    }

    /** Ítems a descargar desde el sheet (null = el sheet está cerrado). */
    var dlSheet by mutableStateOf<DownloadTarget?>(null)

    /**
     * Opens the sheet with one item; songs without a YouTube id do nothing.
     */
    fun openDownload(s: Song) {
        val yt = s.youtubeId ?: return
        dlSheet = DownloadTarget(listOf(OnlineItem(yt, s.sourceUrl ?: s.uri, s.title, s.artist, s.durationMs / 1000, OnlineSource.thumbFor(yt))))
    }

    /**
     * Works only online. Items become DlEntry values with durations as Int, and the plan's
     * features are read at the moment of the call.
     */
    fun downloadTarget(t: DownloadTarget, kind: MediaKind) {
        if (!online.value) return toast("Conéctate a internet para usar esta opción")
        val items = t.items.map { DlEntry(it.id, it.url, it.title, it.channel, it.durationSec.toInt(), it.thumb) }
        // true marks the start as coming from the online search, which sets fromOnline and selects
        // the online toasts.
        viewModelScope.launch { handleStart(downloads.start(items, t.playlistName, kind, dlQuality(kind).id, container.account.entitlement.value.features), true) }
    }

    /** Reproduce la lista de resultados desde un ítem, sin las playlists. */
    fun playOnline(index: Int, list: List<OnlineItem> = onResults) {
        // Playlists are removed first, and the index is mapped into the filtered list by equality.
        // With [A, playlist P, B] and index 2, the queue is [A, B] and starts at 1. An index on a
        // playlist or out of range gives -1, coerced to 0.
        if (!online.value) return toast("Conéctate a internet para escuchar online")
        val songs = list.filter { !it.isPlaylist }
        val i = songs.indexOf(list.getOrNull(index)).coerceAtLeast(0)
        engine.playSongs(songs.map { it.toSong() }, i)
    }

    /** Playlist abierta en el Buscador (null = ninguna). */
    var onPlaylist by mutableStateOf<OnlineItem?>(null)
    /**
     * Items of the open online playlist and whether they are still loading.
     */
    var onPlaylistItems by mutableStateOf<List<OnlineItem>>(emptyList())
    var onPlaylistLoading by mutableStateOf(false)

    /**
     * Runs after the property initializers above it and before the ones below it.
     */
    init {
        // Restores the saved theme index on every start.
        SonoColors.themeIndex = container.settings.theme  // restaura el color guardado
        // Al iniciar, revisa en silencio si hay versión nueva (como mucho una vez al día).
        checkForUpdate(announce = false)
        // Con conexión y Premium, reenvía los reportes de soporte pendientes.
        viewModelScope.launch {
            // combine emits whenever either source changes, and every emission that is true
            // launches a new resend.
            online.combine(container.account.entitlement) { o, e -> o && e.isPremium }
                .collect(SupportResendCollector(this@AppViewModel))
        }
        // Al llegar Premium termina la espera del pago.
        viewModelScope.launch {
            container.account.entitlement.collect {
                // Closes the purchase dialog when Premium arrives, but only while a payment is
                // awaited.
                if (it.isPremium && awaitingPayment) { awaitingPayment = false; upgradeOpen = false }
            }
        }
        // Cada canción de YouTube que empieza a sonar entra al historial del buscador.
        viewModelScope.launch {
            // The collector remembers the last online song, so repeated state emissions for the
            // same song add nothing.
            engine.state.collect(HistoryCollector(this@AppViewModel))
        }
        // Los avisos del reproductor salen como toast y se borran de su estado.
        viewModelScope.launch {
            engine.state.collect { s -> s.message?.let { toast(it); engine.clearMessage() } }
        }
        // Al terminar las descargas en curso, se sincroniza la biblioteca.
        viewModelScope.launch {
            // Syncs only on a change from running to not running, never at start while idle.
            var wasRunning = false
            downloads.state.collect { s ->
                if (wasRunning && !s.running) sync()
                wasRunning = s.running
            }
        }
        // Al terminar una descarga pedida desde lo online, el aviso de lo guardado.
        viewModelScope.launch { downloads.state.collect(DownloadFinishCollector(this@AppViewModel)) }
        // El ecualizador sigue al plan.
        viewModelScope.launch { container.account.entitlement.collect(EqualizerCollector(this@AppViewModel)) }
    }

    /** Abre una playlist online dentro del Buscador; con [play] también la reproduce. */
    fun openOnlinePlaylist(p: OnlineItem, play: Boolean = false) {
        // Refuses to open when offline, before any state changes.
        if (!online.value) return toast("Conéctate a internet para escuchar online")
        // Skips navigation when the Online route is already showing.
        if (route != Route.Online) navigate(Route.Online)
        nowPlayingOpen = false
        // Clears the old items before loading, so a previous playlist's songs never show under the
        // new one.
        onPlaylist = p; onPlaylistItems = emptyList(); onPlaylistLoading = true
        viewModelScope.launch {
            val loaded = runCatching { OnlineSource.playlist(p.url) }
            // A playlist opened or closed meanwhile keeps its own items, loading flag and playback.
            if (onPlaylist !== p) return@launch
            loaded.onSuccess {
                onPlaylistItems = it
                // With play set, the first loaded item starts at once through playOnline.
                if (play && it.isNotEmpty()) playOnline(0, it)
            }.onFailure { toast("No se pudo abrir la playlist") }
            // Runs after both success and failure, so the open playlist's loading flag clears.
            onPlaylistLoading = false
        }
    }

    /** Descarga en audio las canciones de la playlist abierta. */
    fun downloadOnlinePlaylist() {
        // Requires an open playlist, and it downloads whatever items have loaded so far.
        val p = onPlaylist ?: return
        if (!online.value) return toast("Conéctate a internet para usar esta opción")
        val items = onPlaylistItems.map { DlEntry(it.id, it.url, it.title, it.channel, it.durationSec.toInt(), it.thumb) }
        // Always audio, and the playlist's title becomes the name for the downloaded songs.
        viewModelScope.launch { handleStart(downloads.start(items, p.title, MediaKind.AUDIO, dlQuality(MediaKind.AUDIO).id, container.account.entitlement.value.features), true) }
    }
    /**
     * Downloads a single item with no playlist name, in the chosen kind.
     */
    fun downloadOnline(item: OnlineItem, kind: MediaKind) {
        if (!online.value) return toast("Conéctate a internet para usar esta opción")
        val e = DlEntry(item.id, item.url, item.title, item.channel, item.durationSec.toInt(), item.thumb)
        viewModelScope.launch { handleStart(downloads.start(listOf(e), null, kind, dlQuality(kind).id, container.account.entitlement.value.features), true) }
    }

    // ── Descargar ────────────────────────────────────────────────────────
    var dlUrl by mutableStateOf("")
    /**
     * Link download form: analysis state, chosen ids, playlist toggle, kind and per-kind quality
     * ids.
     */
    var dlAnalyzing by mutableStateOf(false)
    var dlAnalysis by mutableStateOf<Analysis?>(null)
    var dlBlocked by mutableStateOf(false)
    var dlPicked by mutableStateOf<Set<String>>(emptySet())
    var dlMakePlaylist by mutableStateOf(true)
    var dlKind by mutableStateOf(MediaKind.AUDIO)
    /**
     * Quality ids start from the stored settings, and selectQuality keeps them in sync.
     */
    var dlAudioQ by mutableStateOf(container.settings.audioQuality)
    var dlVideoQ by mutableStateOf(container.settings.videoQuality)

    /** Calidad elegida para un tipo de descarga, o la predeterminada si no se encuentra. */
    fun dlQuality(kind: MediaKind = dlKind): Quality =
        Qualities.find(kind, if (kind == MediaKind.AUDIO) dlAudioQ else dlVideoQ) ?: Qualities.default(kind)
    /**
     * Updates the quality id for the quality's own kind, in memory and in settings, leaving the
     * other kind as it was.
     */
    fun selectQuality(q: Quality) { if (q.kind == MediaKind.AUDIO) { dlAudioQ = q.id; container.settings.audioQuality = q.id } else { dlVideoQ = q.id; container.settings.videoQuality = q.id } }

    fun analyze() = viewModelScope.launch {
        // Silently ignored when the link is empty, an analysis is running or downloads are
        // running.
        val u = dlUrl.trim(); if (u.isEmpty() || dlAnalyzing || downloads.state.value.running) return@launch
        if (!online.value) return@launch toast("Conéctate a internet para usar esta opción")
        // Clears the previous analysis and the manager's finished state before the new request
        // starts.
        dlAnalyzing = true; dlAnalysis = null; dlBlocked = false; downloads.resetFinished()
        when (val r = downloads.analyze(u)) {
            is AnalyzeResult.Ok -> { if (r.analysis.entries.isEmpty()) toast("No se encontró nada para descargar en ese link"); dlAnalysis = r.analysis; dlPicked = r.analysis.entries.map { it.id }.toSet(); dlMakePlaylist = r.analysis.title != null }
            // Blocked only sets the flag; the analysis stays null.
            AnalyzeResult.Blocked -> dlBlocked = true
            is AnalyzeResult.Error -> toast(r.message)
        }
        // Reached after every result, so the analyzing flag always clears.
        dlAnalyzing = false
    }

    fun startDownload() {
        // Needs a finished analysis, then a connection.
        val a = dlAnalysis ?: return; if (!online.value) return toast("Conéctate a internet para usar esta opción")
        // Keeps the analysis's order, and reads the entitlement once for this start.
        val picked = a.entries.filter { it.id in dlPicked }; val ent = container.account.entitlement.value
        // A link without a title gives no playlist name, even when dlMakePlaylist is on.
        val playlistName = if (dlMakePlaylist) a.title else null
        // false: a link download does not set fromOnline and shows a plain toast only when a
        // remaining count exists.
        viewModelScope.launch { handleStart(downloads.start(picked, playlistName, dlKind, dlQuality().id, ent.features), false) }
    }

    fun updateDownloadEngine() = viewModelScope.launch {
        if (!online.value) return@launch toast("Conéctate a internet para usar esta opción")
        // Two toasts in a row: the first before the update and the second with the text that
        // updateEngine returns.
        toast("Actualizando el motor de descargas…"); toast(downloads.updateEngine())
    }
}
