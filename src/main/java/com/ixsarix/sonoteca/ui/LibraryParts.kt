/*
 * Builds the library list and the Songs and Videos tabs of the library. libraryList appends rows
 * to a LazyListScope in a fixed order. Each tab collects its list from the view model and shows an
 * empty state instead of the list when it is empty. Each tab also keeps a few remembered dialog
 * targets: a row or menu sets a target, SongDialogs at the end shows the matching dialog, and its
 * dismiss clears every target.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsarix.sonoteca.data.PlaylistInfo
import com.ixsarix.sonoteca.data.Song

/** Icono de la fila "Me gusta". */
internal val likedRowIcon: @Composable () -> Unit = { LikedCoverArt(Modifier.size(56.dp)) }

/** Icono de la fila "Todas las canciones". */
internal val songsRowIcon: @Composable () -> Unit = { SongsCoverArt(Modifier.size(56.dp)) }

/** The library list: header, "Me gusta", every song and the playlists (applied by [LibraryListContent]). */
internal fun libraryList(
    twoPane: Boolean, items: List<PlaylistInfo>, color: Long, pad: Float, showLiked: Boolean, viewModel: AppViewModel,
    route: Route, spacing: Float, playlist: PlaylistInfo, title: String, songs: List<Song>, totalDuration: Long,
    songsState: State<List<Song>>, creating: MutableState<Boolean>, selected: MutableState<String>,
    playlists: SnapshotStateList<PlaylistInfo>, pendingDelete: MutableState<PlaylistInfo?>,
    pendingRename: MutableState<PlaylistInfo?>, menuTarget: MutableState<PlaylistInfo?>, editTarget: MutableState<PlaylistInfo?>,
    scope: LazyListScope,
) = with(scope) {
    // The header row is always first, with the flag that opens playlist creation.
    item { LibraryHeaderItem(pad, creating) }
    // The liked row appears only when showLiked is true and gets the liked count, for example 3
    // for 10 songs of which 3 are liked.
    if (showLiked) item { LibraryLikedItem(songs.count { it.liked }, pad, twoPane, selected, viewModel) }
    // The all-songs row gets the songs State rather than a list read here.
    item { LibrarySongsItem(pad, twoPane, selected, viewModel, songsState) }
    // One item per playlist, with keys from each playlist's id. LibraryItemDefaultContentType
    // returns null for every playlist.
    items(items.size, LibraryItemKeys({ it.id }, items), LibraryItemContentTypes(LibraryItemDefaultContentType(), items)) { i ->
        LibraryScreenItem(i, items, pad.dp, twoPane, selected, viewModel)
    }
}

/** Pestaña "Canciones": reproducir o mezclar todo lo descargado, y cada canción con su menú. */
@Composable
fun DownloadedMusic(vm: AppViewModel, pad: Dp) {
    // Songs are unwrapped here, but player stays a State object that is passed to each row unread.
    val songs by vm.songs.collectAsState()
    val player = vm.engine.state.collectAsState()
    // There is one holder per dialog kind; remember keeps the chosen song across recompositions.
    val edit = remember { mutableStateOf<Song?>(null) }
    val toPlaylist = remember { mutableStateOf<Song?>(null) }
    val delete = remember { mutableStateOf<Song?>(null) }
    // With no songs, the function returns after the empty state, so neither the list nor the
    // dialogs are composed.
    if (songs.isEmpty()) {
        EmptyState(Icons.Rounded.MusicNote, "Aquí no hay canciones todavía", "Descarga o importa música.")
        return
    }
    // Horizontal padding is 8dp less than the screen padding, for example 16dp becomes 8dp.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = pad - 8.dp, vertical = 8.dp)) {
        // The first item holds the buttons that act on the whole song list.
        item { DownloadedMusicButtons(vm, songs) }
        items(songs.size, SongListKeyLambda({ _, s -> s.id }, songs), SongListItemTypeLambda(songs)) { i ->
            DownloadedMusicSongRow(songs, vm, player, edit, toPlaylist, delete, i)
        }
    }
    // Dismissing any dialog clears all three targets, so no dialog stays open afterwards.
    SongDialogs(vm, edit.value, toPlaylist.value, delete.value) { edit.value = null; toPlaylist.value = null; delete.value = null }
}

/** Pestaña "Videos": los videos descargados en cuadrícula; tocar uno lo reproduce. */
@Composable
fun DownloadedVideos(vm: AppViewModel, pad: Dp) {
    // Videos have only edit and delete targets; adding to a playlist is not offered here.
    val videos by vm.videos.collectAsState()
    val edit = remember { mutableStateOf<Song?>(null) }
    val delete = remember { mutableStateOf<Song?>(null) }
    if (videos.isEmpty()) {
        EmptyState(Icons.Rounded.Movie, "Aún no tienes videos", "Descarga un video como MP4 y aparecerá aquí.")
        return
    }
    // Adaptive fits as many columns of at least 160dp as the width allows. For example, 368dp of
    // content fits 2 columns (160 + 12 + 160 = 332dp), while 3 would need 504dp.
    LazyVerticalGrid(
        GridCells.Adaptive(160.dp), Modifier.fillMaxSize(), contentPadding = PaddingValues(pad),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Items are keyed by video id, each takes one cell, and the content type is null for all.
        items(
            videos.size, DownloadedVideosItemKey({ it.id }, videos), DownloadedVideosItemSpan({ _, _ -> GridItemSpan(1) }, videos),
            DownloadedVideosItemContentType({ null }, videos),
        ) { i ->
            val v = videos[i]
            // Each grid item remembers its own menu-open flag.
            val open = remember { mutableStateOf(false) }
            // A tap runs the action built from the view model, the whole video list and this
            // video.
            Column(Modifier.sonoClickable(RoundedCornerShape(10.dp), PlayVideoAction(vm, videos, v))) {
                // The thumbnail has a fixed 16:9 shape at full cell width.
                CoverArt(v, Modifier.fillMaxWidth().aspectRatio(16f / 9f), RoundedCornerShape(10.dp), iconSize = 32.dp)
                Row {
                    Text(v.title, Modifier.weight(1f).padding(top = 6.dp), fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Box {
                        SIconButton(Icons.Rounded.MoreVert, "Más opciones", { open.value = true }, tint = SonoColors.muted, size = 36.dp)
                        // The menu content gets the open flag and the screen's edit and delete
                        // holders.
                        DropdownMenu(open.value, { open.value = false }) { DownloadedVideosMenuContent(vm, videos, v, open, edit, delete) }
                    }
                }
            }
        }
    }
    // null is passed for the playlist target, so the add-to-playlist dialog never opens from this
    // tab.
    SongDialogs(vm, edit.value, null, delete.value) { edit.value = null; delete.value = null }
}
