/*
 * Builds the online search and discovery screen from view-model state: four collected flows plus
 * the search fields on the view model (query, results, loading flag, error, history and the open
 * playlist). OnlineScreen chooses one body per composition: an open playlist replaces the whole
 * screen; otherwise a header with the search bar sits above either a link hand-off, a spinner, an
 * offline notice, a discovery page (history, recommendations, genre grid, link card) or the result
 * list. Every tap goes back into the view model: searching, playing a list from an index, opening
 * a playlist, setting dlSheet to start a download, or navigating to Descargar. Song rows compare
 * each item with DownloadState and PlayerUiState to show its download mark and whether it is the
 * track now playing.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PlaylistPlay
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixsarix.sonoteca.core.plan.Contrast
import com.ixsarix.sonoteca.core.plan.Entitlement
import com.ixsarix.sonoteca.download.DownloadState
import com.ixsarix.sonoteca.download.ItemStatus
import com.ixsarix.sonoteca.online.OnlineItem
import com.ixsarix.sonoteca.online.OnlineSource
import com.ixsarix.sonoteca.player.PlayerUiState
import com.ixsarix.sonoteca.util.formatTime

/**
 * Fixed genre grid for the discovery page. Each entry pairs a label shown on the tile with the
 * query sent to searchOnline when the tile is tapped, plus two colors that GenreTile passes to
 * Contrast.inkFor.
 */
private val genres = listOf(
    Genre("Salsa", "salsa éxitos", Color(0xFFE11D48), Color(0xFFF97316)),
    Genre("Cumbia", "cumbia peruana", Color(0xFF7C3AED), Color(0xFFDB2777)),
    Genre("Reggaetón", "reggaeton éxitos", Color(0xFF0EA5E9), Color(0xFF6366F1)),
    Genre("Éxitos del momento", "éxitos del momento", Color(0xFFF59E0B), Color(0xFFEF4444)),
    Genre("Rock en español", "rock en español", Color(0xFF334155), Color(0xFF0F766E)),
    Genre("Baladas", "baladas románticas", Color(0xFFDB2777), Color(0xFF9333EA)),
    Genre("Bachata", "bachata", Color(0xFF059669), Color(0xFF0891B2)),
    Genre("Música criolla", "música criolla peruana", Color(0xFFB45309), Color(0xFFDC2626)),
    Genre("Electrónica", "música electrónica", Color(0xFF2563EB), Color(0xFF7C3AED)),
    Genre("Clásicos 80s y 90s", "clásicos 80 90 en español", Color(0xFF9D174D), Color(0xFF4338CA)),
)

/**
 * Online search & discovery.
 * If the text is a link it offers a button to open it in "Descargar".
 */
@Composable
fun OnlineScreen(vm: AppViewModel, pad: Dp, columns: Int, onVoice: () -> Unit) {
    // Each collectAsState recomposes the screen when its flow emits, so connectivity, playback,
    // download progress and plan changes all refresh the rows below.
    val onlineState = vm.online.collectAsState()
    val playerState = vm.engine.state.collectAsState()
    val dlState = vm.downloads.state.collectAsState()
    val player by playerState
    val dl by dlState
    val ent by vm.account.entitlement.collectAsState()
    val focus = LocalFocusManager.current
    val trimmed = vm.onQuery.trim()
    val isLink = trimmed.startsWith("http") || trimmed.contains("youtu")
    // Null means no daily cap. Otherwise it is the remaining free downloads, clamped so it never
    // goes negative: a cap of 5 with 7 used today gives -2, which is shown as 0.
    val freeLeft = if (ent.features.unlimitedDownloads) null
        else (ent.features.downloadsPerDay - vm.downloads.usedToday()).coerceAtLeast(0)
    // True once the user has typed something or results are still on screen; it is used only to
    // decide whether the quota line appears in the header.
    val searching = vm.onQuery.isNotBlank() || vm.onResults.isNotEmpty()
    val voiceAvailable = rememberVoiceAvailable()

    // An open playlist takes over the entire screen. The early return skips the search UI
    // completely until onPlaylist is cleared.
    vm.onPlaylist?.let {
        OnlinePlaylist(vm, it, player, dl, pad, freeLeft)
        return
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        OnlineScreenContent(isLink, vm, pad, columns, focus, searching, freeLeft, { goLink(focus, vm) }, onlineState, voiceAvailable, playerState, dlState)(this)
    }
}

    // Hands the typed link over to the "Descargar" screen and starts analyzing it.

/** What the Online screen lists, applied to its LazyColumn by [OnlineScreenContent]. */
internal fun onlineScreenContent(
    isLink: Boolean, vm: AppViewModel, pad: Dp, columns: Int, focus: FocusManager, searching: Boolean,
    freeLeft: Int?, goLink: () -> Unit, onlineState: State<Boolean>, voiceAvailable: Boolean, playerState: State<PlayerUiState>,
    dlState: State<DownloadState>, scope: LazyListScope,
) = with(scope) {
    val online = onlineState.value
    val player = playerState.value
    item {
        OnlineHeaderItem(
            pad, vm, isLink, focus, showFilters = !isLink, left = null,
            onSettings = { vm.navigate(Route.Settings) }, online = onlineState, voice = voiceAvailable,
        )
        // The first matching branch wins, so the offline warning hides the link hint. The
        // quota line appears only for capped plans while a search is active.
        when {
            !online -> Text(
                "Requiere conexión a internet para buscar y reproducir música.",
                modifier = Modifier.padding(horizontal = pad, vertical = 10.dp),
                color = SonoColors.warn, fontSize = 13.sp,
            )
            isLink -> Text(
                "Esto es un link, no una búsqueda. Ábrelo en Descargar:",
                modifier = Modifier.padding(horizontal = pad, vertical = 10.dp),
                color = SonoColors.warn, fontSize = 13.sp,
            )
            freeLeft != null && searching -> Box(Modifier.padding(horizontal = pad)) { QuotaLine(vm, freeLeft) }
        }
    }

    // Body priority is link hand-off, then loading spinner, then offline with no results, then
    // discovery when there are no results and no error. Only after all of those does it show
    // the result list, with the error above it if there is one.
    if (isLink) {
        item { LinkEmptyStateItem(focus, vm) }
    } else if (vm.onLoading) {
        item {
            Box(
                Modifier.fillMaxWidth().padding(top = 60.dp, bottom = 24.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = SonoColors.accent) }
        }
    } else if (!online && vm.onResults.isEmpty()) {
        item { CloudOffEmptyStateItem(vm) }
    } else if (vm.onResults.isEmpty() && vm.onError == null) {
        if (vm.onHistory.isNotEmpty()) {
            item { RecentHeader(pad, vm) }
            item { HistoryRow(pad, vm) }
        }
        relatedSection(vm, player, pad)
        item { GenreHeader(pad)(this) }
        // chunked splits the genres into rows of `columns` tiles. With 10 genres and columns =
        // 3 the rows hold 3, 3, 3 and 1 tiles. chunked throws for a size of zero or less, so
        // columns must be positive.
        for (row in genres.chunked(columns)) {
            item { GenreRowItem(pad, row, columns, vm) }
        }
        item { LinkCardItem(vm, pad) }
    } else {
        vm.onError?.let {
            item {
                Text(
                    it,
                    modifier = Modifier.padding(horizontal = pad, vertical = 10.dp),
                    color = SonoColors.warn, fontSize = 13.sp,
                )
            }
        }
        // Capturing the list once keeps the index passed to playOnline aligned with the list
        // it indexes.
        val results = vm.onResults
        // Lazy list keys must be unique. The "p"/"s" prefix keeps a playlist and a song that
        // share an id from colliding.
        // A song tap plays the whole result list starting at that song's index. A playlist tap
        // opens it in place of this screen.
        val row = OnlineItemContent(results, pad, vm, playerState, dlState)
        items(results.size, OnlineGridKeyFunction({ _, it -> (if (it.isPlaylist) "p" else "s") + it.id }, results), OnlineGridContentTypeFunction(results)) { i ->
            row.invoke(this, i)
        }
    }
}
internal fun goLink(focus: FocusManager, vm: AppViewModel) {
        focus.clearFocus()
        // The trimmed query is copied into dlUrl before onQuery is cleared, because the query is
        // the only source of the link. Navigation happens before analysis starts.
        vm.dlUrl = vm.onQuery.trim()
        vm.onQuery = ""
        vm.navigate(Route.Download)
        vm.analyze()
    }


/**
 * Clickable line that shows how many daily downloads remain and opens the
 * upgrade sheet when tapped.
 */
@Composable
internal fun QuotaLine(model: AppViewModel, freeLeft: Int) {
    Row(
        Modifier
            .padding(top = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(SonoColors.surface2.copy(alpha = 0.8f))
            .sonoClickable(shape = RoundedCornerShape(10.dp)) {
                // The "used up" reason is passed only at zero remaining. With downloads still
                // left, the upgrade sheet opens with a null reason.
                model.showUpgrade(
                    reason = if (freeLeft == 0) "Usaste tus descargas gratis de hoy" else null,
                )
            }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Rounded.Download, null,
            Modifier.size(16.dp),
            tint = if (freeLeft == 0) SonoColors.warn else SonoColors.muted,
        )
        Text(
            if (freeLeft == 0) "  Sin descargas gratis por hoy · Ilimitadas con Premium"
            else "  Te quedan $freeLeft descargas gratis hoy · Ilimitadas con Premium",
            color = if (freeLeft == 0) SonoColors.warn else SonoColors.muted,
            fontSize = 12.sp,
        )
    }
}

/**
 * Adds recommendation rows straight into the parent LazyColumn, not as a separate composable.
 * Nothing is added while player.related is null, and each of the two rows is skipped when its list
 * is empty.
 */
private fun LazyListScope.relatedSection(vm: AppViewModel, player: PlayerUiState, pad: Dp) {
    val related = player.related ?: return
    // The "Parecido a" subtitle is shown only while a track is current. Otherwise the section
    // title has no subtitle.
    val basedOn = player.current
    if (related.songs.isNotEmpty()) {
        item {
            SectionTitle(
                "Recomendado para ti",
                Modifier.padding(horizontal = pad),
                basedOn?.let { "Parecido a “${it.title}”" },
            )
        }
        item {
            LazyRow(
                contentPadding = PaddingValues(horizontal = pad),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Songs are capped at 15; a tap plays all the related songs from that index, which
                // is the same song in the row the user sees.
                val row = related.songs.take(15)
                // Keys use the "r" prefix here and "rp" for playlists, so the two horizontal rows
                // use different key spaces.
                val card = RelatedItemContent(row, vm, related)
                items(row.size, RelatedItemKey({ _, it -> "r" + it.id }, row), RelatedItemNoContentType(row)) { i -> card.invoke(this, i) }
            }
        }
    }
    if (related.playlists.isNotEmpty()) {
        item { SectionTitle("Playlists recomendadas", Modifier.padding(horizontal = pad)) }
        item {
            LazyRow(
                contentPadding = PaddingValues(horizontal = pad),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Playlists are capped at 10.
                val row = related.playlists.take(10)
                val card = RelatedPlaylistItem(row, vm)
                items(row.size, RelatedPlaylistKey({ "rp" + it.id }, row), RelatedPlaylistContentType(RelatedPlaylistNoContentType, row)) { i -> card.invoke(this, i) }
            }
        }
    }
}

@Composable
internal fun GenreTile(genre: Genre, modifier: Modifier, onClick: () -> Unit) {
    // Text ink picked by contrast against both gradient colors so it stays readable.
    val ink = remember(genre) {
        Contrast.inkFor(
            genre.a.toRgb(), genre.b.toRgb(),
        )
    }
    // inkFor's values come back as RGB ints with no alpha. OR-ing in 0xFF000000 makes them fully
    // opaque, so 0x112233 becomes 0xFF112233. The same step is applied to the gradient colors
    // below.
    val ink2 = Color(ink.text.toLong() or 0xFF000000)
    Box(
        modifier.height(96.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.linearGradient(listOf(
                Color(ink.a.toLong() or 0xFF000000),
                Color(ink.b.toLong() or 0xFF000000),
            )))
            .sonoClickable(shape = RoundedCornerShape(14.dp), onClick = onClick)
            .padding(14.dp),
    ) {
        Text(genre.name, color = ink2, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 20.sp)
        // The decorative icon reuses the text ink at 35% alpha, so it keeps the same contrast
        // choice but fainter.
        Icon(Icons.Rounded.GraphicEq, null,
            modifier = Modifier.align(Alignment.BottomEnd).size(40.dp),
            tint = ink2.copy(alpha = 0.35f))
    }
}

@Composable
internal fun LinkCard(model: AppViewModel, pad: Dp) {
    Row(
        Modifier
            .padding(horizontal = pad, vertical = 20.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SonoColors.surface2)
            .sonoClickable(shape = RoundedCornerShape(16.dp)) { model.navigate(Route.Download) }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(48.dp).background(SonoColors.grad, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Rounded.Link, null, tint = SonoColors.onAccent) }
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text("¿Tienes un link de YouTube?", fontWeight = FontWeight.Bold)
            Text(
                "Descarga una canción o una playlist entera como música o video.",
                color = SonoColors.muted, fontSize = 13.sp,
            )
        }
    }
}

@Composable
internal fun ThumbCard(item: OnlineItem, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier
        .sonoClickable(shape = RoundedCornerShape(12.dp), onClick = onClick)
        .padding(4.dp),
    ) {
        // Box children draw in order. CoverArt is painted first and NetImage on top, so CoverArt
        // shows wherever the image has not drawn. The badge is last so it sits above both.
        Box(Modifier.fillMaxWidth().aspectRatio(1f)) {
            CoverArt(null, item.channel + item.title, Modifier.fillMaxSize(),
                RoundedCornerShape(8.dp), 36.dp)
            // A fallback thumbnail derived from the id is offered only for songs; playlists get
            // null.
            NetImage(item.thumb, if (item.isPlaylist) null else
                OnlineSource.fallbackThumb(item.id),
                Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)))
            PlayBadge(Modifier.align(Alignment.BottomEnd).padding(6.dp),
                icon = if (item.isPlaylist) Icons.Rounded.PlaylistPlay else Icons.Rounded.PlayArrow)
        }
        Text(item.title,
            modifier = Modifier.padding(top = 6.dp),
            fontSize = 14.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        Text(if (item.isPlaylist) "Playlist · " + item.channel else item.channel,
            color = SonoColors.muted, fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
}

@Composable
private fun PlayBadge(modifier: Modifier = Modifier, icon: ImageVector = Icons.Rounded.PlayArrow, size: Dp = 30.dp) {
    Box(modifier.size(size).background(Color.Black.copy(alpha = 0.45f), CircleShape),
        contentAlignment = Alignment.Center) {
        // The icon is 65% of the badge size: the default 30.dp badge holds a 19.5.dp icon.
        Icon(icon, "Reproducir", Modifier.size(size * 0.65f), tint = Color.White.copy(alpha = 0.95f))
    }
}

@Composable
private fun OnlinePlaylist(
    model: AppViewModel, playlist: OnlineItem, player: PlayerUiState, dl: DownloadState,
    pad: Dp, freeLeft: Int?,
) {
    // The plan is read again here because this composable runs on its own after OnlineScreen's
    // early return.
    val entState = model.account.entitlement.collectAsState()
    val items = model.onPlaylistItems
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        OnlinePlaylistContent(model, items, playlist, pad, freeLeft, entState, player, dl)(this)
    }
}


/** What an open online playlist lists, applied to its LazyColumn by [OnlinePlaylistContent]. */
internal fun onlinePlaylistContent(
    model: AppViewModel, items: List<OnlineItem>, playlist: OnlineItem, pad: Dp, freeLeft: Int?,
    entState: State<Entitlement>, player: PlayerUiState, dl: DownloadState, scope: LazyListScope,
) = with(scope) {
    val ent = entState.value
    item {
        Column(Modifier.padding(horizontal = pad, vertical = 14.dp)) {
            Text(playlist.title, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Text(playlist.channel, color = SonoColors.muted, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            SButton("Descargar todo", Icons.Rounded.Download,
                onClick = { model.dlSheet = DownloadTarget(items, playlist.title) })
            // The quota line is shown only for plans with a daily cap.
            if (!ent.features.unlimitedDownloads && freeLeft != null) QuotaLine(model, freeLeft)
        }
    }

    // While more songs load, the spinner row sits above the songs already received rather than
    // replacing them.
    if (model.onPlaylistLoading) {
        item {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = pad, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = SonoColors.accent)
                Text("  Cargando canciones…", color = SonoColors.muted, fontSize = 13.sp)
            }
        }
    }
    // The "pl" prefix gives playlist songs their own key space. A tap plays this playlist's
    // list starting from the tapped index.
    items(items.size, OnlinePlaylistItemsKeyLambda({ _, it -> "pl" + it.id }, items), OnlinePlaylistItemsContentTypeLambda(items),
        OnlinePlaylistItemContent(items, pad, model, player, dl, items))
}

@Composable
internal fun PlaylistRow(item: OnlineItem, onClick: () -> Unit) {
    Row(Modifier
        .fillMaxWidth()
        .sonoClickable(shape = RoundedCornerShape(10.dp), onClick = onClick)
        .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
            CoverArt(null, item.title, Modifier.size(56.dp), RoundedCornerShape(6.dp))
            NetImage(item.thumb,
                if (item.isPlaylist) null else OnlineSource.fallbackThumb(item.id),
                Modifier.size(56.dp).clip(RoundedCornerShape(6.dp)))
            PlayBadge(icon = Icons.Rounded.PlaylistPlay)
        }
        Column(Modifier.weight(1f)) {
            Text(item.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 2)
            // Blank parts are filtered out before joining. Channel "X" with count 12 gives
            // "Playlist · X · 12 canciones"; a count of 0 drops the song count.
            Text(
                "Playlist · " + listOf(item.channel,
                    if (item.count > 0) "${item.count} canciones" else "",
                ).filter { it.isNotBlank() }.joinToString(" · "),
                color = SonoColors.muted, fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
        }
    }
}

@Composable
internal fun OnlineRow(
    model: AppViewModel, item: OnlineItem, player: PlayerUiState, dl: DownloadState,
    onClick: () -> Unit,
) {
    // Both conditions must hold, so a track playing with the same youtubeId but not as an online
    // track does not highlight this row.
    val isCurrent = player.current?.youtubeId == item.id && player.current?.isOnline == true
    // Download state is looked up by the item's id. Null, meaning the item was never queued, and
    // any status not listed below both fall through to NONE, which shows the download button. SKIP
    // counts as done.
    val queued = dl.items[item.id]?.status
    val dlState = when (queued) {
        ItemStatus.DOWNLOADING, ItemStatus.CONVERTING -> DlMark.RUNNING
        ItemStatus.QUEUED -> DlMark.QUEUED
        ItemStatus.DONE, ItemStatus.SKIP -> DlMark.DONE
        else -> DlMark.NONE
    }
    Row(Modifier
        .fillMaxWidth()
        .sonoClickable(shape = RoundedCornerShape(10.dp), onClick = onClick)
        .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
            CoverArt(null, item.channel + item.title, Modifier.size(56.dp), RoundedCornerShape(6.dp))
            NetImage(item.thumb,
                if (item.isPlaylist) null else OnlineSource.fallbackThumb(item.id),
                Modifier.size(56.dp).clip(RoundedCornerShape(6.dp)))
            // The current track replaces the play badge with a dark overlay. The overlay shows a
            // spinner while the player is loading and an equalizer icon once it plays.
            if (isCurrent) Box(Modifier.size(56.dp)
                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center) {
                if (player.loading) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp, color = SonoColors.accent2Text)
                else Icon(Icons.Rounded.GraphicEq, null, Modifier.size(26.dp), tint = SonoColors.accent2)
            } else PlayBadge()
        }
        Column(Modifier.weight(1f)) {
            Text(item.title,
                color = if (isCurrent) SonoColors.accent2 else SonoColors.text,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (item.isVideo) Chip("Video", SonoColors.accent2Text, Icons.Rounded.Movie)
                // Duration is converted from seconds to milliseconds for formatTime, so 215
                // becomes 215000. A duration of 0 or less leaves only the channel.
                Text(item.channel +
                    (if (item.durationSec > 0) " · " + formatTime(item.durationSec * 1000) else ""),
                    color = SonoColors.muted, fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        when (dlState) {
            DlMark.DONE -> Icon(Icons.Rounded.CheckCircle, "Descargada",
                Modifier.padding(10.dp).size(24.dp), tint = SonoColors.ok)
            DlMark.RUNNING -> CircularProgressIndicator(Modifier.padding(10.dp).size(22.dp),
                strokeWidth = 2.dp, color = SonoColors.accentText)
            DlMark.QUEUED -> Icon(Icons.Rounded.Schedule, "En cola",
                Modifier.padding(10.dp).size(24.dp), tint = SonoColors.muted)
            DlMark.NONE -> SIconButton(Icons.Rounded.Download, "Descargar",
                { model.dlSheet = DownloadTarget(listOf(item)) },
                tint = SonoColors.text,
                size = 44.dp)
        }
    }
}

// Packs the color into 0xRRGGBB.
private fun Color.toRgb(): Int =
    ((red * 255).toInt() shl 16) or ((green * 255).toInt() shl 8) or (blue * 255).toInt()

/**
 * Trailing indicator states for an online row: download button, queued clock, running spinner, or
 * done check.
 */
private enum class DlMark { NONE, QUEUED, RUNNING, DONE }
