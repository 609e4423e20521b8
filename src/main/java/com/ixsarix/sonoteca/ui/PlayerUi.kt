/*
 * Compose player UI: a floating mini player, a fixed bottom player bar, the full "Now playing"
 * screen and the queue panel. Every composable reads a PlayerUiState passed in by the caller and
 * sends its actions either to model.engine (play, seek, skip, volume) or to view-model flags
 * (sleepOpen, eqOpen, videoOpen, lyricsOpen, videoFull). Playback position is not part of that
 * state. rememberPosition polls the engine for it, and both SeekBar and the mini player's thin
 * progress line take their values from there. The view-model flags nowPlayingOpen and videoFull
 * decide whether video is drawn in the mini player, in the Now playing block, or neither.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Lyrics
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsarix.sonoteca.core.player.RepeatMode
import com.ixsarix.sonoteca.data.Song
import com.ixsarix.sonoteca.player.PlayerUiState
import com.ixsarix.sonoteca.util.formatTime
import kotlinx.coroutines.delay

/** Posición/duración observadas en tiempo real (~cada 400 ms). */
@Composable
private fun rememberPosition(model: AppViewModel, playing: Boolean, key: Any?): Pair<Long, Long> {
    // Both values live in remember without keys, so they persist across song changes until the
    // effect below overwrites them on its first tick.
    val position = remember { mutableLongStateOf(0L) }
    val duration = remember { mutableLongStateOf(0L) }
    // The loop restarts whenever the song key or the playing flag changes, and the previous loop
    // is cancelled. This means pressing play after a pause always resumes polling.
    LaunchedEffect(key, playing) {
        while (true) {
            // Duration is re-read on every tick, so a duration that is 0 at first is picked up
            // once the engine reports it.
            position.longValue = model.engine.position()
            duration.longValue = model.engine.duration()
            // En pausa el sondeo se detiene en cuanto la posición deja de cambiar.
            if (playing) delay(400) else { delay(400); if (position.longValue == model.engine.position()) break }
        }
    }
    // Reading longValue here subscribes the caller, so each tick that changes a value triggers a
    // recomposition.
    return position.longValue to duration.longValue
}

/** Barra de progreso con tiempos. El arrastre es local: el seek al motor se aplica al soltar. */
@Composable
internal fun SeekBar(model: AppViewModel, state: PlayerUiState, modifier: Modifier = Modifier, showTimes: Boolean = true) {
    // Keying on the song id restarts polling the moment the track changes, instead of waiting for
    // the play state to change; keying on the seeks made restarts it after a seek while paused.
    var seeks by remember { mutableIntStateOf(0) }
    val (position, duration) = rememberPosition(model, state.isPlaying, state.current?.id to seeks)
    // While dragging is true the slider shows the local dragValue and the engine is not touched.
    // The seek happens only in onValueChangeFinished.
    var dragging by remember { mutableStateOf(false) }
    var dragValue by remember { mutableFloatStateOf(0f) }
    // Fraction played. For example, position 30 000 with duration 120 000 gives 0.25. An unknown
    // duration of 0 gives 0 and avoids a division by zero, and the coercion caps a position that
    // runs past the duration at 1.
    val progress = if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // During a drag the left label follows the thumb. For example, dragValue 0.5 with duration
        // 200 000 shows the time for 100 000.
        if (showTimes) Text(formatTime(if (dragging) (dragValue * duration).toLong() else position), color = SonoColors.muted, fontSize = 12.sp)
        // On release it seeks to dragValue × duration first and only then clears dragging, so the
        // slider switches back to the polled progress after the seek has been issued. With a
        // duration of 0 the seek target is 0.
        ThinSlider(
            value = if (dragging) dragValue else progress,
            onValueChange = { dragging = true; dragValue = it },
            modifier = Modifier.weight(1f),
            onValueChangeFinished = { model.engine.seekTo((dragValue * duration).toLong()); seeks++; dragging = false },
        )
        // The right label always shows the total duration, even during a drag.
        if (showTimes) Text(formatTime(duration), color = SonoColors.muted, fontSize = 12.sp)
    }
}

/** Controles de transporte. `big` los agranda (vista de reproducción). */
@Composable
internal fun TransportControls(model: AppViewModel, state: PlayerUiState, big: Boolean = false) {
    // Every button calls the engine directly. The icons and tints come only from state, so they
    // change once the engine's new state reaches PlayerUiState.
    val engine = model.engine
    Row(
        horizontalArrangement = Arrangement.spacedBy(if (big) 14.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The accent tint marks shuffle as on, and the muted tint marks it as off.
        SIconButton(Icons.Rounded.Shuffle, "Aleatorio", { engine.toggleShuffle() }, tint = if (state.shuffle) SonoColors.accent else SonoColors.muted)
        SIconButton(Icons.Rounded.SkipPrevious, "Anterior", { engine.previous() }, size = if (big) 56.dp else 44.dp, iconSize = if (big) 34.dp else 28.dp)
        // The central play/pause button is a white circle whose click area is clipped to the same
        // CircleShape. It is 72 dp in the big layout and 48 dp otherwise.
        Box(
            Modifier.size(if (big) 72.dp else 48.dp).clip(CircleShape).background(Color.White).sonoClickable(CircleShape) { engine.togglePlay() },
            contentAlignment = Alignment.Center,
        ) {
            // The icon and its content description both follow isPlaying, so the button always
            // offers the opposite action.
            Icon(
                if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                if (state.isPlaying) "Pausar" else "Reproducir",
                Modifier.size(if (big) 42.dp else 30.dp), tint = Color.Black,
            )
        }
        SIconButton(Icons.Rounded.SkipNext, "Siguiente", { engine.next() }, size = if (big) 56.dp else 44.dp, iconSize = if (big) 34.dp else 28.dp)
        // RepeatOne's icon is used only for ONE. ALL and ONE share the accent tint and OFF is
        // muted. The when over the three modes supplies the description, and cycleRepeat moves to
        // the next mode.
        SIconButton(
            if (state.repeat == RepeatMode.ONE) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
            when (state.repeat) { RepeatMode.OFF -> "Repetir: no"; RepeatMode.ALL -> "Repetir todo"; RepeatMode.ONE -> "Repetir una" },
            { engine.cycleRepeat() },
            tint = if (state.repeat == RepeatMode.OFF) SonoColors.muted else SonoColors.accent,
        )
    }
}

/** Mini reproductor persistente a lo ancho. */
@Composable
fun MiniPlayer(vm: AppViewModel, st: PlayerUiState, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // With no current song the composable returns early and draws nothing, so the caller does not
    // need its own null check.
    val current = st.current ?: return
    // Polling is keyed by the current song id, the same way SeekBar does it.
    val (position, duration) = rememberPosition(vm, st.isPlaying, current.id)
    // The background tint is computed from the artist and title concatenated.
    val tint = tintOf(current.artist + current.title, 0.45f, 0.24f)
    // Flotante: margen alrededor y esquinas redondeadas, con fondo teñido según la canción.
    // El vídeo se ve aquí en miniatura mientras no estén abiertas la vista de reproducción ni la pantalla grande.
    Column(
        modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp).clip(RoundedCornerShape(10.dp)).background(tint),
    ) {
        // The whole row is a single click target that opens the Now playing view. The like,
        // download and play buttons inside it handle their own clicks.
        Row(
            Modifier.fillMaxWidth().sonoClickable(RoundedCornerShape(10.dp)) { onOpen() }.padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
        // The video thumbnail appears only while both nowPlayingOpen and videoFull are false.
        // Otherwise the static cover takes its place.
        if (current.isVideo && !vm.nowPlayingOpen && !vm.videoFull) {
            VideoSurface(vm, current, Modifier.size(44.dp).clip(RoundedCornerShape(6.dp)), fillBox = true)
        } else {
            CoverArt(current, Modifier.size(44.dp), RoundedCornerShape(6.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(current.title, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(current.artist, fontSize = 12.sp, color = Color.White.copy(alpha = 0.7f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Online songs get the download button in the slot where local songs show the like button.
        if (current.isOnline) {
            OnlineDownloadButton(vm, current, size = 40.dp, iconSize = 24.dp)
        } else {
            SIconButton(
                if (current.liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                "Me gusta", { vm.like(current) }, size = 40.dp,
                tint = if (current.liked) SonoColors.accent2 else Color.White,
            )
        }
        // Play/pause here toggles the engine directly, like the big transport control does.
        SIconButton(
            if (st.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
            if (st.isPlaying) "Pausar" else "Reproducir", { vm.engine.togglePlay() },
            size = 44.dp, iconSize = 30.dp,
        )
        }
        // A 2 dp track runs under the row. The inner box's width is the played fraction, worked
        // out with the same formula and guards as SeekBar.
        Box(
            Modifier.padding(horizontal = 8.dp).padding(bottom = 4.dp).fillMaxWidth().height(2.dp)
                .clip(CircleShape).background(Color.White.copy(alpha = 0.25f)),
            contentAlignment = Alignment.TopStart,
        ) {
            // For example, position 45 000 of 180 000 fills a quarter of the track. A duration of
            // 0 leaves it empty.
            Box(Modifier.fillMaxWidth(if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f).fillMaxHeight().background(Color.White))
        }
    }
}

/** Barra inferior fija con el reproductor. */
@Composable
fun PlayerBar(vm: AppViewModel, st: PlayerUiState, onOpenQueue: () -> Unit, onOpenNow: () -> Unit, modifier: Modifier = Modifier) {
    // The bar is drawn even with no song. CoverArt then gets null and the texts fall back to
    // placeholders.
    val current = st.current
    Row(
        modifier
            .fillMaxWidth()
            .background(SonoColors.side)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .navigationBarsPadding(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The three sections split the width 1 : 1.4 : 1, so the centre column holds about 41% of
        // the free width.
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping the cover is the only place in this bar that opens the Now playing view.
            CoverArt(current, Modifier.size(56.dp).sonoClickable(RoundedCornerShape(8.dp)) { onOpenNow() })
            Column(Modifier.weight(1f)) {
                Text(current?.title ?: "Nada sonando", fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(current?.artist ?: "Elige una canción", fontSize = 13.sp, color = SonoColors.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The like button appears only when there is a song to like.
            if (current != null) {
                SIconButton(
                    if (current.liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    "Me gusta", { vm.like(current) },
                    tint = if (current.liked) SonoColors.accent2 else SonoColors.muted,
                )
            }
        }
        // This centre column stacks the small transport controls above a full-width SeekBar.
        Column(Modifier.weight(1.4f), horizontalAlignment = Alignment.CenterHorizontally) {
            TransportControls(vm, st)
            SeekBar(vm, st, Modifier.fillMaxWidth())
        }
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // These buttons open their panels by setting view-model flags. The bedtime icon takes
            // the accent2 tint whenever st.sleep is non-null.
            SIconButton(Icons.Rounded.Bedtime, "Temporizador de apagado", { vm.sleepOpen = true },
                tint = if (st.sleep != null) SonoColors.accent2 else SonoColors.muted)
            SIconButton(Icons.Rounded.Equalizer, "Ecualizador", { vm.eqOpen = true }, tint = SonoColors.muted)
            // The highlight comes from vm.queueOpen and not from PlayerUiState. Clicks go to the
            // caller's onOpenQueue.
            SIconButton(Icons.Rounded.QueueMusic, "Cola de reproducción", onOpenQueue,
                tint = if (vm.queueOpen) SonoColors.accent else SonoColors.muted)
            Icon(Icons.AutoMirrored.Rounded.VolumeUp, null, tint = SonoColors.muted)
            // Unlike SeekBar, volume has no local drag state. Every change goes straight to
            // engine.setVolume, and the slider shows st.volume.
            ThinSlider(st.volume, { vm.engine.setVolume(it) }, Modifier.width(110.dp))
        }
    }
}

/** Vista "Reproduciendo ahora". */
@Composable
fun NowPlayingScreen(vm: AppViewModel, st: PlayerUiState) {
    val current = st.current
    // Tinte derivado de artista y título → gradiente del fondo.
    Box(Modifier.fillMaxSize().background(SonoColors.bg)) {
        // This gradient runs from the song's tint to the page background and ends at 1800 px. With
        // no song, tintOf gets an empty string.
        Box(Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(tintOf(current?.artist.orEmpty() + current?.title.orEmpty(), 0.6f, 0.36f), SonoColors.bg), endY = 1800f),
        ))
        BoxWithConstraints(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            // Width strictly greater than height selects the landscape layout. A square area uses
            // the portrait layout.
            val landscape = maxWidth > maxHeight
            if (landscape) {
                // Horizontal: carátula a la izquierda, info + controles a la derecha.
                Column(Modifier.fillMaxSize()) {
                    NowPlayingHeader(vm)
                    Row(
                        Modifier.weight(1f).padding(horizontal = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(32.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The comparison with true is needed because current may be null, and null
                        // counts as not video.
                        if (current?.isVideo == true) {
                            VideoBlock(vm, current, Modifier.weight(1.4f))
                        } else {
                            // The cover is square at 90% of the row's height and has no weight, so
                            // the info column's weight takes the remaining width.
                            CoverArt(current, Modifier.fillMaxHeight(0.9f).aspectRatio(1f), RoundedCornerShape(16.dp), iconSize = 72.dp, targetPx = 720)
                        }
                        // When video plays, the video and info columns share the row 1.4 : 1.
                        NowPlayingInfoContent(vm, st, current, Modifier.weight(1f))
                    }
                }
            } else {
                // Portrait stacks the header, the media and the info vertically, using the full
                // screen.
                Column(Modifier.fillMaxSize()) {
                    NowPlayingHeader(vm)
                    // SpaceEvenly spreads the cover or video and the info block evenly down the
                    // space left below the header.
                    Column(
                        Modifier.weight(1f).padding(horizontal = 24.dp),
                        verticalArrangement = Arrangement.SpaceEvenly,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        if (current?.isVideo == true) {
                            VideoBlock(vm, current, Modifier.fillMaxWidth())
                        } else {
                            // The shadow is applied before the cover's own clip and uses the same
                            // 10 dp rounded shape.
                            CoverArt(current, Modifier.fillMaxWidth().aspectRatio(1f).shadow(32.dp, RoundedCornerShape(10.dp)), RoundedCornerShape(10.dp), iconSize = 96.dp, targetPx = 720)
                        }
                        NowPlayingInfoContent(vm, st, current, Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

/** Panel de cola de reproducción. */
@Composable
fun QueuePanel(vm: AppViewModel, st: PlayerUiState, modifier: Modifier = Modifier, onClose: () -> Unit) {
    // Auto-scroll a la canción en reproducción.
    val listState = rememberLazyListState()
    // Runs again each time the playing index changes. A negative index means nothing in the queue
    // is playing, so no scroll happens.
    LaunchedEffect(st.queueIndex) {
        if (st.queueIndex >= 0) listState.animateScrollToItem(st.queueIndex.coerceAtLeast(0))
    }
    Column(modifier.background(SonoColors.side)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Cola de reproducción", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            SIconButton(Icons.Rounded.Close, "Cerrar cola", onClose)
        }
        // The hint appears above the list only when the queue is empty, and the LazyColumn below
        // then has no rows.
        if (st.queue.isEmpty()) {
            Text("La cola está vacía. Reproduce una canción o agrégala desde el menú ⋮.", Modifier.padding(16.dp), color = SonoColors.muted)
        }
        // LazyColumn: solo compone las filas visibles. TAP reproduce; las flechas ▲▼ mueven; la X quita.
        LazyColumn(Modifier.weight(1f, fill = false), state = listState) {
            // The key combines position and id, so the same song queued twice still gets two
            // distinct keys.
            items(
                st.queue.size,
                key = QueuePanelItemKey({ i, s -> "$i-${s.id}" }, st.queue),
                contentType = QueuePanelContentType(st.queue),
            ) { index -> QueuePanelItemContent(st.queue, st, vm)(this, index) }
        }
    }
}

/** Cabecera fija de "Reproduciendo ahora": flecha + botones de modo a la derecha. */
@Composable
private fun NowPlayingHeader(model: AppViewModel) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Closing clears nowPlayingOpen on the view model rather than going through a navigation
        // callback.
        SIconButton(Icons.Rounded.KeyboardArrowDown, "Cerrar", { model.nowPlayingOpen = false })
        Text(
            "Reproduciendo", Modifier.weight(1f), color = SonoColors.muted,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
        )
        // Each button flips its flag, and filled shows the current value, so the button is both a
        // toggle and an indicator.
        OutlineButton("Vídeo", { model.videoOpen = !model.videoOpen }, icon = Icons.Rounded.Videocam,
            filled = model.videoOpen)
        OutlineButton("Letras", { model.lyricsOpen = !model.lyricsOpen }, icon = Icons.Rounded.Lyrics,
            filled = model.lyricsOpen)
        SIconButton(Icons.Rounded.QueueMusic, "Cola de reproducción", { model.queueOpen = true })
    }
}

/** Título, artista, barra de progreso y controles de "Reproduciendo ahora". */
@Composable
private fun NowPlayingInfo(model: AppViewModel, state: PlayerUiState, song: Song?, modifier: Modifier) {
    // Title, artist, seek bar and controls are stacked 12 dp apart and centred.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(song?.title.orEmpty(), fontWeight = FontWeight.Bold, fontSize = 22.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(song?.artist.orEmpty(), color = SonoColors.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Reusing SeekBar brings the same rule here: a drag is local and seeks only on release.
        SeekBar(model, state, Modifier.fillMaxWidth())
        TransportControls(model, state, big = true)
    }
}

/** Bloque de vídeo (tamaño ventana) con botón "Pantalla grande". */
@Composable
private fun VideoBlock(model: AppViewModel, song: com.ixsarix.sonoteca.data.Song, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Con el vídeo en pantalla grande se muestra un panel negro en su lugar.
        if (model.videoFull) {
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)).background(Color.Black))
        } else {
            VideoSurface(model, song, Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)))
        }
        // This button only ever sets videoFull to true. Nothing in this block sets it back.
        OutlineButton("Pantalla grande", { model.videoFull = true },
            modifier = Modifier.padding(top = 10.dp), icon = Icons.Rounded.Fullscreen)
    }
}
