/*
 * Runs yt-dlp as a child process to analyze links and to download media. start checks the plan's
 * quality and daily quota, counts the day's usage in preferences, files items already in the
 * library into the named playlist and queues the rest. A single drain coroutine then pulls tasks
 * from the shared deque one at a time until it is empty, and writes a summary. Per-item progress,
 * errors and the blocked flag all live in one StateFlow keyed by entry id. cancel empties the
 * deque and destroys the process held in the volatile field.
 */
package com.ixsarix.sonoteca.download

import android.content.Context
import android.content.Intent
import com.ixsarix.sonoteca.core.download.YtDlpArgs
import com.ixsarix.sonoteca.core.plan.DownloadDecision
import com.ixsarix.sonoteca.core.plan.DownloadPolicy
import com.ixsarix.sonoteca.core.plan.DownloadQuota
import com.ixsarix.sonoteca.core.plan.Features
import com.ixsarix.sonoteca.core.plan.LimitReason
import com.ixsarix.sonoteca.core.plan.MediaKind
import com.ixsarix.sonoteca.core.plan.Quality
import com.ixsarix.sonoteca.data.LibraryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.io.File
import java.time.LocalDate

/**
 * Descargas con yt-dlp (y ffmpeg para convertir): analiza links, aplica el plan (calidad, tope
 * diario y de playlist) y guarda cada archivo terminado en la biblioteca, y en la playlist si se pidió.
 */
class DownloadManager(private val context: Context, private val library: LibraryRepository) {
    /**
     * With SupervisorJob, a failed drain does not cancel the scope, so later batches can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs = context.getSharedPreferences("descargas", Context.MODE_PRIVATE)
    private val cookies = File(context.filesDir, "youtube_cookies.txt")
    private val work = File(context.cacheDir, "descargas")

    private val _state = MutableStateFlow(DownloadState())
    val state: StateFlow<DownloadState> = _state
    private val _hasCookies = MutableStateFlow(cookies.exists())
    val hasCookies: StateFlow<Boolean> = _hasCookies

    /** Causa del último fallo, en palabras de yt-dlp. */
    var lastError: String? = null
        private set

    private class Task(val entry: DlEntry, val kind: MediaKind, val quality: Quality, val playlist: String?)
    /**
     * pending is touched only inside synchronized(pending), in start, drain and cancel.
     */
    private val pending = ArrayDeque<Task>()
    private var job: Job? = null
    /**
     * process is written by the IO thread running exec and read by cancel from any thread.
     * cancelling works the same way.
     */
    @Volatile private var process: Process? = null
    @Volatile private var cancelling = false
    /**
     * Caches the version string; updateEngine sets it back to null.
     */
    private var engine: String? = null

    /**
     * The counter applies only while the stored day equals today's ISO date. A new day reads as 0,
     * with no separate reset step.
     */
    fun usedToday(): Int = if (prefs.getString("day", null) == today()) prefs.getInt("used", 0) else 0

    private fun today() = LocalDate.now().toString()

    /**
     * A failed or empty lookup becomes "no disponible" and is cached too, so it is not retried
     * until updateEngine clears engine.
     */
    fun engineVersion(): String = engine ?: runCatching { exec(listOf("--version")).second.trim() }.getOrDefault("")
        .ifEmpty { "no disponible" }.also { engine = it }

    suspend fun updateEngine(): String = withContext(Dispatchers.IO) {
        // Failing to start yt-dlp -U returns a message instead of throwing.
        val (code, out) = runCatching { run(listOf("-U")) }.getOrElse { return@withContext "No se pudo actualizar el motor de descargas" }
        engine = null
        // The last non-blank output line explains a failed update.
        val last = out.lines().lastOrNull { it.isNotBlank() }.orEmpty()
        if (code == 0) "Motor de descargas al día (${engineVersion()})" else "No se pudo actualizar el motor de descargas: $last"
    }

    fun clearCookies() {
        cookies.delete()
        _hasCookies.value = false
    }

    /** Guarda las cookies de YouTube (formato Netscape) que usará yt-dlp. */
    fun saveCookies(text: String) {
        cookies.writeText(text)
        _hasCookies.value = true
    }

    /**
     * The path is given only while the cookie file exists, and null means yt-dlp runs without
     * cookies.
     */
    private fun cookiesPath() = cookies.takeIf { it.exists() }?.path

    suspend fun analyze(url: String): AnalyzeResult = withContext(Dispatchers.IO) {
        val (code, out) = try {
            run(YtDlpArgs.forAnalyze(cookiesPath()) + url)
        } catch (e: Exception) {
            return@withContext AnalyzeResult.Error("No se pudo analizar el link: ${e.message}")
        }
        if (code != 0) {
            // lastError keeps the last line starting with ERROR, or else the whole trimmed output.
            lastError = out.lines().lastOrNull { it.startsWith("ERROR") } ?: out.trim()
            return@withContext if (YtDlpArgs.isBlocked(out)) AnalyzeResult.Blocked
            else AnalyzeResult.Error("No se pudo analizar el link")
        }
        // stderr is merged into the output, so the JSON is taken from the last line that starts
        // with "{" and any other lines are ignored.
        val o = runCatching { Json.parseToJsonElement(out.lines().last { it.startsWith("{") }).jsonObject }
            .getOrElse { return@withContext AnalyzeResult.Error("No se pudo leer lo que trae el link") }
        // A top-level entries array means a playlist: it keeps the playlist title, and each entry
        // uses its own url or falls back to the analyzed one. Otherwise the link is a single item.
        val entries = o["entries"]?.jsonArray
        if (entries == null) AnalyzeResult.Ok(Analysis(null, listOf(entry(o, url))))
        else AnalyzeResult.Ok(Analysis(o.s("title"), entries.map { it.jsonObject }.map { entry(it, it.s("url") ?: url) }))
    }

    /**
     * Only string primitives are read, so a number, null or missing key gives null.
     */
    private fun JsonObject.s(k: String) = get(k)?.jsonPrimitive?.takeIf { it.isString }?.content

    /**
     * duration can be fractional and is truncated, so 212.6 becomes 212, and a missing duration
     * becomes 0. thumb falls back to the last thumbnails entry's url, and then to "".
     */
    private fun entry(o: JsonObject, url: String) = DlEntry(
        id = o.s("id").orEmpty(),
        url = o.s("webpage_url") ?: url,
        title = o.s("title").orEmpty(),
        channel = o.s("channel") ?: o.s("uploader").orEmpty(),
        durationSec = (o["duration"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0).toInt(),
        thumb = o.s("thumbnail") ?: o["thumbnails"]?.jsonArray?.lastOrNull()?.jsonObject?.s("url").orEmpty(),
    )

    suspend fun start(items: List<DlEntry>, playlistName: String?, kind: MediaKind, qualityId: String, features: Features): StartResult {
        // A locked quality returns before the library or the quota is touched.
        val quality = when (val d = DownloadPolicy.authorize(kind, qualityId, features)) {
            is DownloadDecision.Locked -> return StartResult.Locked(d.quality)
            is DownloadDecision.Allowed -> d.quality
        }
        // An entry is owned when the library already has its id for the same kind. wanted holds
        // the rest.
        val found = items.associateWith { library.byYoutubeId(it.id, kind == MediaKind.VIDEO) }
        val owned = items.filter { found[it] != null }
        val wanted = items - owned.toSet()
        // The request counts as a playlist only when it has more than one item.
        val quota = DownloadQuota.check(wanted.size, isPlaylist = items.size > 1, usedToday(), features)
        // Limited is returned only when something is wanted and the quota allows none. If every
        // item is owned, start goes on and returns Started(0, owned).
        if (wanted.isNotEmpty() && quota.allowed == 0) return StartResult.Limited(quota.reason ?: LimitReason.DAILY)
        // What the library already has joins the named playlist now; the rest as each one finishes.
        if (playlistName != null && owned.isNotEmpty()) {
            library.addToPlaylist(library.findOrCreatePlaylist(playlistName), owned.map { found.getValue(it)!!.id })
        }
        // Anything beyond the quota is dropped. For example, with 5 wanted and 3 allowed, the
        // first 3 are queued and the remaining 2 are reported only through quota.reason.
        val queued = wanted.take(quota.allowed)
        // The day's usage grows when items are queued, so cancelled or failed downloads still
        // count.
        prefs.edit().putString("day", today()).putInt("used", usedToday() + queued.size).apply()
        // Queueing and the state update happen under the same lock that cancel and drain take.
        // Owned items show as SKIP at full progress, and queued ones as QUEUED. A repeated id
        // replaces its earlier state in the map.
        synchronized(pending) {
            cancelling = false
            queued.forEach { pending.addLast(Task(it, kind, quality, playlistName)) }
            _state.update { s ->
                s.copy(
                    running = s.running || queued.isNotEmpty(), summary = null, blocked = false,
                    items = s.items + owned.associate { it.id to ItemState(ItemStatus.SKIP, 1f) } +
                        queued.associate { it.id to ItemState(ItemStatus.QUEUED) },
                )
            }
            // A new drain is launched only when none is active. An active drain picks up the new
            // tasks in its loop.
            if (queued.isNotEmpty() && job?.isActive != true) job = scope.launch { drain() }
        }
        // The remaining count is what is left after this batch, and a null remainingToday stays
        // null.
        return StartResult.Started(queued.size, owned.size, quota.reason, quota.remainingToday?.let { it - queued.size })
    }

    private suspend fun drain() {
        // If the foreground service cannot start, the downloads still run.
        runCatching { context.startForegroundService(Intent(context, DownloadService::class.java)) }
        var done = 0
        var failed = 0
        while (true) {
            val task = synchronized(pending) { pending.removeFirstOrNull() } ?: break
            // Cancelled items also return false, so they count as errors in the summary.
            if (download(task)) done++ else failed++
        }
        // For example, done 1 and failed 0 gives "1 descarga", while done 3 and failed 2 gives "3
        // descargas · 2 con error".
        val summary = buildString {
            append(if (done == 1) "1 descarga" else "$done descargas")
            if (failed > 0) append(" · $failed con error")
        }
        _state.update { it.copy(running = false, summary = summary) }
    }

    /**
     * Replaces only this id's entry in the items map.
     */
    private fun set(id: String, st: ItemState) = _state.update { it.copy(items = it.items + (id to st)) }

    private suspend fun download(task: Task): Boolean {
        val e = task.entry
        // The per-entry folder is wiped before and after the run, so only this run's output is
        // found in it.
        val dir = File(work, e.id).apply { deleteRecursively(); mkdirs() }
        set(e.id, ItemState(ItemStatus.DOWNLOADING))
        val args = YtDlpArgs.forDownload(task.kind, task.quality, "${dir.path}/%(title)s.%(ext)s", cookiesPath()) + e.url
        val (code, out) = try {
            run(args) { line ->
                PROGRESS.find(line)?.let { set(e.id, ItemState(ItemStatus.DOWNLOADING, it.groupValues[1].toFloat() / 100f)) }
                if (CONVERTING.containsMatchIn(line)) set(e.id, ItemState(ItemStatus.CONVERTING, 1f))
            }
        } catch (x: Exception) {
            -1 to (x.message ?: "")
        }
        val video = task.kind == MediaKind.VIDEO
        // The first .mp4 file for video, or .mp3 file for audio, is taken. An exit code of 0 with
        // no such file still counts as a failure.
        val file = dir.listFiles()?.firstOrNull { it.extension == if (video) "mp4" else "mp3" }
        if (code != 0 || file == null) {
            // lastError is the last ERROR line without its "ERROR: " prefix, or else the last
            // non-blank line.
            lastError = out.lines().lastOrNull { it.startsWith("ERROR") }?.removePrefix("ERROR: ") ?: out.lines().lastOrNull { it.isNotBlank() }
            val blocked = YtDlpArgs.isBlocked(out)
            if (blocked) _state.update { it.copy(blocked = true) }
            set(e.id, ItemState(if (cancelling) ItemStatus.CANCELLED else ItemStatus.ERROR, error = if (blocked) "BLOQUEADO" else lastError))
            dir.deleteRecursively()
            return false
        }
        return try {
            // Any exception from filing the download turns the item into an ERROR. The work folder
            // is deleted in every outcome.
            val id = library.addDownloaded(file, e.url, e.id, video, task.playlist)
            task.playlist?.let { library.addToPlaylist(library.findOrCreatePlaylist(it), listOf(id)) }
            set(e.id, ItemState(ItemStatus.DONE, 1f))
            true
        } catch (x: Exception) {
            lastError = x.message
            set(e.id, ItemState(ItemStatus.ERROR, error = x.message))
            false
        } finally {
            dir.deleteRecursively()
        }
    }

    /** Corta la descarga en curso; lo que esperaba en cola queda cancelado. */
    fun cancel() {
        // The deque is copied and cleared under the lock, so drain finds it empty on its next
        // turn. Setting cancelling before destroy lets the running download mark itself CANCELLED
        // when its check fails.
        val dropped = synchronized(pending) { pending.toList().also { pending.clear() } }
        _state.update { s -> s.copy(items = s.items + dropped.associate { it.entry.id to ItemState(ItemStatus.CANCELLED) }) }
        cancelling = true
        process?.destroy()
    }

    /** Olvida la tanda terminada (estados y resumen). */
    fun resetFinished() {
        // Nothing is cleared while a batch is running.
        if (!_state.value.running) _state.value = DownloadState()
    }

    /** Ejecuta yt-dlp; devuelve el código de salida y toda su salida. */
    private suspend fun run(args: List<String>, onLine: (String) -> Unit = {}): Pair<Int, String> =
        runInterruptible(Dispatchers.IO) { exec(args, onLine, cancellable = true) }

    /** Only a [cancellable] run is the one [cancel] stops; the version query never takes its place. */
    private fun exec(args: List<String>, onLine: (String) -> Unit = {}, cancellable: Boolean = false): Pair<Int, String> {
        // Merging stderr lets one reader consume all of the output, so the child does not stall on
        // an unread stderr pipe.
        val p = ProcessBuilder(listOf(YT_DLP) + args).redirectErrorStream(true).start()
        // Only a cancellable run is stored, so a version query never replaces the download that
        // cancel must stop.
        if (cancellable) process = p
        val out = StringBuilder()
        // Each line is passed to onLine on this blocking thread, as it arrives.
        p.inputStream.bufferedReader().forEachLine { out.appendLine(it); onLine(it) }
        val code = p.waitFor()
        if (cancellable) process = null
        return code to out.toString()
    }

    private companion object {
        const val YT_DLP = "yt-dlp"
        /**
         * CONVERTING matches post-processing tags such as "[ExtractAudio]", "[Merger]" or
         * "[FFmpegMetadata]" at the start of a line.
         */
        val PROGRESS = Regex("""^\[download]\s+([\d.]+)%""")
        val CONVERTING = Regex("""^\[(ExtractAudio|Merger|VideoConvertor|FFmpeg\w*)]""")
    }
}
