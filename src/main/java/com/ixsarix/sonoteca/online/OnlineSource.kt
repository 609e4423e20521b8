/*
 * Fetches YouTube search results, playlists, related items and playable audio or video URLs
 * through NewPipeExtractor, and turns extractor items into OnlineItem values. Every entry point
 * that touches the network runs on Dispatchers.IO and goes through ensureInit first, which sets up
 * NewPipe once with a downloader built on the shared OkHttp client. videoUrl, related and audioUrl
 * share StreamInfo objects through a 12-entry access-ordered cache keyed by watch URL. The thumbs
 * map keeps the chosen thumbnail for each video id so thumbFor can return it later.
 */
package com.ixsarix.sonoteca.online

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.playlist.PlaylistInfo
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/**
 * YouTube vía NewPipeExtractor.
 *
 * Los StreamInfo se guardan por URL en una caché pequeña, así que pedir el audio,
 * el video o los relacionados de la misma canción hace un solo viaje.
 */
object OnlineSource {

    /** Tamaño de las miniaturas del listado. */
    const val LIST_PX = 226

    /** Tamaño de la carátula grande. */
    const val BIG_PX = 720

    /**
     * One client serves every extractor request, with a 30-second read timeout and a 20-second
     * connect timeout.
     */
    private val http = OkHttpClient.Builder()
        .readTimeout(30, TimeUnit.SECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Volatile so that the unlocked check in ensureInit sees a true value written by another
     * thread inside the lock.
     */
    @Volatile
    private var ready = false

    private fun ensureInit() {
        // Fast path: once setup is done, no lock is taken.
        if (ready) return
        synchronized(this) {
            // A second check under the lock stops two threads that both passed the first check
            // from calling NewPipe.init twice.
            if (ready) return
            NewPipe.init(OkHttpDownloader(http), Localization("es", "PE"), ContentCountry("PE"))
            // Set only after init returns, so a thread that reads true finds NewPipe configured;
            // if init throws, the flag stays false and the next call tries again.
            ready = true
        }
    }

    /**
     * Historial local en TSV: id<TAB>título<TAB>artista<TAB>dur<TAB>portada.
     * Las líneas con menos de cinco campos se descartan.
     */
    fun parseHistory(text: String): List<OnlineItem> = text.lines().mapNotNull { ln ->
        val p = ln.split('\t')
        // Fields past the fifth are ignored and an empty line yields one field, so it is dropped;
        // a duration such as "x" fails toLongOrNull and becomes 0.
        if (p.size < 5) null else OnlineItem(
            id = p[0], url = "https://www.youtube.com/watch?v=${p[0]}",
            title = p[1], channel = p[2], durationSec = p[3].toLongOrNull() ?: 0,
            thumb = p[4],
        )
    }

    // Miniatura elegida por videoId, y caché LRU de StreamInfo por URL (12 entradas).
    private val thumbs = ConcurrentHashMap<String, String>()
    /**
     * Access order is on (true), so each read moves the entry to the end, and removeEldestEntry
     * evicts the least recently used entry once the size passes 12. The map is not thread-safe, so
     * every use is wrapped in synchronized(infos).
     */
    private val infos = object : LinkedHashMap<String, StreamInfo>(16, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, StreamInfo>) = size > 12
    }

    /**
     * Returns the thumbnail stored by toItem or audioUrl when there is one, otherwise the video's
     * hqdefault image.
     */
    fun thumbFor(youtubeId: String): String =
        thumbs[youtubeId] ?: "https://i.ytimg.com/vi/$youtubeId/hqdefault.jpg"

    /** La miniatura al tamaño del listado. */
    fun hiRes(url: String): String = sized(url, LIST_PX)

    /**
     * Reescribe el tamaño pedido en las URLs de imágenes de Google; las de i.ytimg
     * pasan a hqdefault.
     */
    fun sized(url: String, px: Int): String = when {
        "googleusercontent.com" in url || "ggpht.com" in url -> url
            .replace(Regex("=w\\d+-h\\d+[^/?#]*$"), "=w$px-h$px-l90-rj")
            .replace(Regex("=s\\d+[^/?#]*$"), "=s$px")
        "i.ytimg.com" in url -> url.substringBefore('?')
            .replace(Regex("/(default|mqdefault|sddefault|hq720)\\.jpg$"), "/hqdefault.jpg")
        else -> url
    }

    /**
     * Same URL as thumbFor's default, but it never looks at the stored thumbnails.
     */
    fun fallbackThumb(youtubeId: String): String =
        "https://i.ytimg.com/vi/$youtubeId/hqdefault.jpg"

    /** La imagen más alta de la lista; si no hay, la hqdefault del video o vacío. */
    private fun bestThumb(list: List<Image>, fallbackId: String?): String =
        hiRes(list.maxByOrNull { it.height }?.url
            ?: fallbackId?.let { "https://i.ytimg.com/vi/$it/hqdefault.jpg" } ?: "")

    suspend fun search(query: String, filter: OnlineFilter): List<OnlineItem> =
        withContext(Dispatchers.IO) {
            ensureInit()
            val svc = ServiceList.YouTube
            // The query is trimmed, the single content filter comes from the OnlineFilter, and the
            // sort filter is left empty.
            val qh = svc.searchQHFactory.fromQuery(query.trim(), listOf(filter.newPipe), "")
            // Items that toItem rejects are dropped; with the VIDEOS filter, every non-playlist
            // result is marked isVideo.
            SearchInfo.getInfo(svc, qh).relatedItems.mapNotNull { it.toItem() }
                .map { if (filter == OnlineFilter.VIDEOS && !it.isPlaylist) it.copy(isVideo = true) else it }
        }

    /**
     * El video para verlo: el progresivo sin audio más alto hasta 720 (mp4/avc1 primero,
     * luego cualquier mp4) y, si no hay, el progresivo con audio más alto.
     */
    suspend fun videoUrl(watchUrl: String): String = withContext(Dispatchers.IO) {
        val si = info(watchUrl)
        val streams = si.videoOnlyStreams
        // Keeps only direct URLs delivered progressively with a height from 1 to 720, so streams
        // that report height 0 are excluded.
        val progresivos = streams.filter {
            it.isUrl && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP && it.height in 1..720
        }
        // Order of preference: the tallest mp4 avc1, then the tallest mp4 of any codec, then the
        // tallest progressive stream with audio and no height cap, else an IllegalStateException.
        // With a 720p webm and a 480p avc1 mp4, the 480p mp4 wins.
        progresivos.filter { it.format?.suffix == "mp4" && (it.codec ?: "").startsWith("avc1") }.maxByOrNull { it.height }
            ?: progresivos.filter { it.format?.suffix == "mp4" }.maxByOrNull { it.height }
            ?: si.videoStreams
                .filter { it.isUrl && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
                .maxByOrNull { it.height }
            ?: error("Imagen no disponible")
    }.content

    /** Los elementos de la primera página de una playlist. */
    suspend fun playlist(url: String): List<OnlineItem> = withContext(Dispatchers.IO) {
        ensureInit()
        // Fetched fresh each time and not cached; only the first page of items is read.
        PlaylistInfo.getInfo(ServiceList.YouTube, url).relatedItems.mapNotNull { it.toItem() }
    }

    suspend fun related(watchUrl: String): Related = withContext(Dispatchers.IO) {
        val relitems = info(watchUrl).relatedItems.mapNotNull { it.toItem() }
        // Splits the related items into videos and playlists, each keeping the extractor's order.
        Related(relitems.filter { !it.isPlaylist }, relitems.filter { it.isPlaylist })
    }

    // Los shorts se descartan; la miniatura de cada video queda guardada en thumbs.
    private fun InfoItem.toItem(): OnlineItem? = when (this) {
        is StreamInfoItem -> runCatching { ServiceList.YouTube.streamLHFactory.getId(url) }
            .getOrNull()?.takeUnless { isShortFormContent }?.let { id ->
                OnlineItem(id, "https://www.youtube.com/watch?v=$id", name ?: id,
                    (uploaderName ?: "").removeSuffix(" - Topic"), duration.coerceAtLeast(0),
                    bestThumb(thumbnails, id).also { thumbs[id] = it })
            }
        is PlaylistInfoItem -> runCatching { ServiceList.YouTube.playlistLHFactory.getId(url) }
            .getOrNull()?.let { OnlineItem(it, url, name ?: "Playlist", uploaderName ?: "",
                0, bestThumb(thumbnails, null), true, streamCount) }
        else -> null
    }

    private fun info(watchUrl: String): StreamInfo {
        ensureInit()
        // The lookup and the store are separate locked blocks, and the fetch runs outside the
        // lock, so a slow request does not hold up other cache users. Two concurrent callers for
        // one URL may both fetch, and the later store wins.
        synchronized(infos) { infos[watchUrl] }?.let { return it }
        val si = StreamInfo.getInfo(ServiceList.YouTube, watchUrl)
        synchronized(infos) { infos[watchUrl] = si }
        return si
    }

    /**
     * El audio progresivo de mayor bitrate, prefiriendo m4a.
     *
     * [fresh] descarta el StreamInfo cacheado y lo vuelve a pedir.
     */
    suspend fun audioUrl(watchUrl: String, fresh: Boolean = false): String = withContext(Dispatchers.IO) {
        // Removing the entry forces info to fetch again and store the new result.
        if (fresh) synchronized(infos) { infos.remove(watchUrl) }
        // Also records the largest thumbnail with putIfAbsent, so a thumbnail already saved by
        // toItem is kept.
        val s = info(watchUrl)
        // La miniatura más grande que haya, si el video aún no tiene una guardada.
        s.thumbnails.maxByOrNull { it.height }?.url?.let { u ->
            runCatching { ServiceList.YouTube.streamLHFactory.getId(watchUrl) }.getOrNull()
                ?.let { id -> thumbs.putIfAbsent(id, hiRes(u)) }
        }
        // Keeps only direct progressive URLs and picks the m4a with the highest average bitrate,
        // falling back to the highest bitrate of any format. An m4a at 128k is chosen over a webm
        // at 160k; with no match at all, it throws.
        s.audioStreams
            .filter { it.isUrl && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
            .let { all -> all.filter { it.format?.suffix == "m4a" }.maxByOrNull { it.averageBitrate }
                ?: all.maxByOrNull { it.averageBitrate } }
            ?.content ?: error("Este video no tiene audio disponible")
    }
}
