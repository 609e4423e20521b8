package com.ixsarix.sonoteca.ui

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.ixsarix.sonoteca.data.Song
import com.ixsarix.sonoteca.player.PlayerUiState

/**
 * La imagen del vídeo que suena: la del reproductor mudo del motor (online) o la del principal
 * (vídeos guardados). Si falló, la portada. [fillBox] la recorta al cuadro en vez de encajarla.
 */
@Composable
fun VideoSurface(vm: AppViewModel, song: Song, modifier: Modifier = Modifier, fillBox: Boolean = false) {
    val st by vm.engine.state.collectAsState()
    if (st.videoError) {
        CoverArt(song, modifier)
        return
    }
    val player = if (song.isOnline) vm.engine.videoPlayer else vm.engine.player
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        val surface = if (fillBox) Modifier.fillMaxSize() else Modifier.aspectRatio(16f / 9f)
        AndroidView({ SurfaceView(it) }, surface, onRelease = { player.clearVideoSurfaceView(it) }, update = { player.setVideoSurfaceView(it) })
    }
}

/** El vídeo a pantalla completa; atrás (o el botón) vuelve. */
@Composable
fun FullScreenVideo(vm: AppViewModel, st: PlayerUiState) {
    val song = st.current
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (song != null && song.isVideo) VideoSurface(vm, song, Modifier.fillMaxSize())
        Box(Modifier.align(Alignment.TopEnd).padding(8.dp)) {
            SIconButton(Icons.Rounded.FullscreenExit, "Salir de pantalla grande", { vm.videoFull = false }, tint = Color.White)
        }
    }
}
