/*
 * Draws the header above a song list: a tinted full-width box holding an optional back button,
 * cover art chosen by route, the title with a song count and total duration, and a row of actions.
 * The caller owns all the state. The header reads the player state only for the shuffle flag and
 * only sets the two MutableState flags to true, so the caller must react to rename or deletePl.
 * Playback always goes through vm.play with the shown list, while the count line uses base, so the
 * two lists may differ in size.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsarix.sonoteca.data.PlaylistInfo
import com.ixsarix.sonoteca.data.Song
import com.ixsarix.sonoteca.player.PlayerUiState
import com.ixsarix.sonoteca.util.formatTotal
import com.ixsarix.sonoteca.util.plural
import kotlin.random.Random

/**
 * pad is the horizontal inset of the whole column, coverSize sets the square cover's side, and
 * embedded hides the back button.
 */
@Composable
fun SongListHeader(
    title: String, base: List<Song>, total: Long, shown: List<Song>,
    player: State<PlayerUiState>, route: Route, tint: Color,
    playlist: PlaylistInfo?, pad: Dp, coverSize: Dp,
    embedded: Boolean,
    vm: AppViewModel,
    rename: MutableState<Boolean>, deletePl: MutableState<Boolean>,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .background(tintedBackground(tint, 0.75f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Portada, título y botonera apilados en una columna centrada horizontalmente.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = pad, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // En embebido no hay botón Volver.
            if (!embedded) Row(
                Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
            ) {
                // Calls vm.back(); this is the only navigation the header performs.
                SIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "Volver", { vm.back() })
            }
            // Portada con sombra bien visible y esquinas curvadas de 8dp.
            Box(
                Modifier.padding(top = 8.dp, bottom = 20.dp)
                    .shadow(28.dp, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                // On a playlist route whose playlist is still null, nothing is drawn here and only
                // the padded, shadowed box remains; every route other than Liked and Playlist gets
                // the generic songs cover.
                when (route) {
                is Route.Liked -> LikedCoverArt(Modifier.size(coverSize), RoundedCornerShape(8.dp), 80.dp)
                is Route.Playlist -> playlist?.let { pl ->
                    PlaylistCoverArt(pl, Modifier.size(coverSize), RoundedCornerShape(8.dp), 80.dp)
                }
                else -> SongsCoverArt(Modifier.size(coverSize), RoundedCornerShape(8.dp), 80.dp)
                }
            }
            // Título y número de canciones. El título admite dos líneas ("…" si no cabe).
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                Text(
                    title,
                    fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The count uses base.size, not shown.size, and total is passed to formatTotal
                // unchanged; with a base of 12 songs the line shows 12 and the form chosen by
                // plural, whatever shown holds.
                Text(
                    "${plural(base.size, "canción", "canciones")} · ${formatTotal(total)}",
                    color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp),
                )
            }
            // Botonera. Playlist: a la izquierda lápiz + papelera.
            // Derecha: aleatorio y reproducción directa (play) en la misma fila.
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both checks are needed, so on a playlist route with no loaded playlist the edit
                // and delete buttons are hidden.
                if (route is Route.Playlist && playlist != null) {
                    // Only sets the caller's flag to true; nothing in this header resets it.
                    SIconButton(Icons.Rounded.Edit, "Renombrar", { rename.value = true }, tint = SonoColors.muted)
                    SIconButton(Icons.Rounded.Delete, "Eliminar playlist", { deletePl.value = true }, tint = SonoColors.muted)
                }
                // The weighted spacer takes all free width, so shuffle and play stay at the right
                // edge whether or not the playlist buttons are present.
                Spacer(Modifier.weight(1f))
                // Aleatorio: se resalta con el color de acento cuando el aleatorio está
                // activo. Si se pulsa y el aleatorio NO estaba activo, se activa; siempre
                // reproduce la lista mostrada empezando por una pista al azar.
                SIconButton(
                    Icons.Rounded.Shuffle, "Aleatorio", {
                        // The guard matters because Random.nextInt(0) throws; with an empty list
                        // this button does nothing, unlike the play button, which shows a toast.
                        if (shown.isNotEmpty()) {
                            // Toggles only when shuffle is off, so this button never switches
                            // shuffle off.
                            if (!player.value.shuffle) vm.engine.toggleShuffle()
                            // Picks a start index in 0 until shown.size; with 5 songs, any of 0 to
                            // 4 can start.
                            vm.play(shown, Random.nextInt(shown.size))
                        }
                    },
                    tint = if (player.value.shuffle) SonoColors.accent2 else Color.White, size = 52.dp, iconSize = 28.dp,
                )
                // Plays the shown list from its first item; with an empty list it shows a toast
                // instead.
                PlayFab(onClick = { if (shown.isNotEmpty()) vm.play(shown, 0) else vm.toast("No hay canciones para reproducir") }, size = 60.dp, modifier = Modifier.padding(start = 4.dp))
            }
        }
    }
}
