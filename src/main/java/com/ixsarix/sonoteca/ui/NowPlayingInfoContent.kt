/*
 * Renders the now-playing info block from one song and the player state, and sends every user
 * action back to the view model or its engine. A title row, the seek bar, the transport controls,
 * a utility row and an optional sleep-timer label are stacked in a centered column. No local state
 * is kept: the like, sleep and equalizer highlights are worked out again on each recomposition
 * from the song, the state and the settings. The song may be null, and then placeholder text is
 * shown with no action button.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsarix.sonoteca.data.Song
import com.ixsarix.sonoteca.player.PlayerUiState

/** Bloque de info del reproductor: título/artista + like/descarga, seekbar,
 * transporte, una fila con sleep/volumen/ecualizador y el aviso de temporizador. */
@Composable
internal fun NowPlayingInfoContent(vm: AppViewModel, state: PlayerUiState, song: Song?, m: Modifier) {
    Column(m, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column all the width left after the trailing button, so a
            // long title ellipsizes instead of pushing the button off the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The title wraps to at most two lines before ellipsizing, and with no song the
                // fixed placeholder takes its place while the artist line is empty.
                Text(song?.title ?: "Nada sonando", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, overflow = TextOverflow.Ellipsis, maxLines = 2)
                Text(song?.artist ?: "", color = SonoColors.muted, fontSize = 16.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // Para online: botón de descargar. Si no: botón de "me gusta".
            if (song != null && song.isOnline) {
                // Online songs get the download button instead of the like button, so a like is
                // never offered for them.
                OnlineDownloadButton(vm, song)
            } else if (song != null) {
                // The filled heart and the accent tint both follow song.liked, so they change only
                // when an updated song is passed in.
                val likeIcon = if (song.liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder
                SIconButton(
                    likeIcon, "Me gusta", { vm.like(song) }, tint = if (song.liked) SonoColors.accent2 else SonoColors.muted,
                    iconSize = 28.dp, size = 52.dp,
                )
            }
        }
        SeekBar(vm, state, Modifier.fillMaxWidth().padding(top = 8.dp))
        Spacer(Modifier.height(8.dp))
        TransportControls(vm, state, big = true)
        Spacer(Modifier.height(8.dp))
        // The equalizer icon is highlighted only when the eqEnabled setting is on and the engine
        // also reports eqAllowed.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Sleep timer
            SIconButton(
                Icons.Rounded.Bedtime, "Temporizador de apagado", { vm.sleepOpen = true },
                tint = if (state.sleep != null) SonoColors.accent2 else SonoColors.muted,
            )
            // Volumen
            Icon(Icons.AutoMirrored.Rounded.VolumeUp, null, tint = SonoColors.muted, modifier = Modifier.padding(start = 4.dp))
            // The slider reads state.volume but sends changes straight to the engine, so the thumb
            // moves only as the state reflects the new volume.
            ThinSlider(value = state.volume, onValueChange = { vm.engine.setVolume(it) }, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
            // Ecualizador
            SIconButton(
                Icons.Rounded.Equalizer, "Ecualizador", { vm.eqOpen = true },
                tint = if (vm.container.settings.eqEnabled && vm.engine.eqAllowed) SonoColors.accent2 else SonoColors.muted,
            )
        }
        // The label row appears only when sleepLabel returns a non-null text, and otherwise no
        // space is reserved.
        sleepLabel(state.sleep)?.let { Text(it, color = SonoColors.accent2Text, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp)) }
    }
}
