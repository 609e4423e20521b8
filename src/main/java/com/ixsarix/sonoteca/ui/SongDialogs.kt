package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsarix.sonoteca.data.PlaylistInfo
import com.ixsarix.sonoteca.data.Song
import com.ixsarix.sonoteca.util.formatTime

/** Cierra el menú ⋮ de la fila que lo abrió. */
private val LocalMenuClose = compositionLocalOf { {} }

/**
 * Una canción de una lista: número, portada, título y artista, duración y su menú ⋮ (las acciones
 * que se pasen, o [menu]). En modo selección muestra la casilla.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SongRow(
    song: Song,
    current: Boolean,
    playing: Boolean,
    onClick: () -> Unit,
    number: Int = 0,
    horizontalPadding: Dp = 8.dp,
    selectMode: Boolean = false,
    selected: Boolean = false,
    onToggleSelected: () -> Unit = {},
    onLongPress: (() -> Unit)? = null,
    onToggleLike: (() -> Unit)? = null,
    onAddToPlaylist: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
    onRemoveFromPlaylist: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    menu: (@Composable () -> Unit)? = null,
) {
    var open by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = horizontalPadding - 8.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (current) SonoColors.hover else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = onLongPress ?: onToggleSelected)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (selectMode) Checkbox(selected, { onToggleSelected() })
        else if (number > 0) Text("$number", Modifier.width(24.dp), color = SonoColors.dim, fontSize = 13.sp)
        CoverArt(song, Modifier.size(44.dp), RoundedCornerShape(6.dp), iconSize = 20.dp)
        Column(Modifier.weight(1f)) {
            Text(song.title, color = if (current) SonoColors.accent2Text else SonoColors.text, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(song.artist, color = SonoColors.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (current && playing) Icon(Icons.AutoMirrored.Rounded.QueueMusic, null, Modifier.size(18.dp), tint = SonoColors.accent2)
        if (song.liked) Icon(Icons.Rounded.Favorite, null, Modifier.size(16.dp), tint = SonoColors.accent2)
        if (song.durationMs > 0) Text(formatTime(song.durationMs), color = SonoColors.dim, fontSize = 12.sp)
        Box {
            SIconButton(Icons.Rounded.MoreVert, "Más opciones", { open = true }, tint = SonoColors.muted, size = 40.dp)
            DropdownMenu(open, { open = false }) {
                CompositionLocalProvider(LocalMenuClose provides { open = false }) {
                    if (menu != null) menu()
                    else listOf(
                        (if (song.liked) "Quitar de Me gusta" else "Me gusta") to onToggleLike,
                        "Agregar a playlist" to onAddToPlaylist,
                        "Editar datos" to onEdit,
                        "Quitar de la playlist" to onRemoveFromPlaylist,
                        "Eliminar" to onDelete,
                    ).forEach { (text, action) ->
                        if (action != null) DropdownMenuItem({ Text(text) }, { open = false; action() })
                    }
                }
            }
        }
    }
}

/** El menú ⋮ de una canción: me gusta, cola, playlist, editar, quitar de la playlist y eliminar. */
@Composable
fun SongMenu(
    song: Song,
    vm: AppViewModel,
    inPlaylistId: Long?,
    onEdit: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onDelete: () -> Unit,
) {
    val close = LocalMenuClose.current
    val items = buildList<Pair<String, () -> Unit>> {
        add((if (song.liked) "Quitar de Me gusta" else "Me gusta") to { vm.like(song) })
        add("Agregar a la cola" to { vm.engine.addToQueue(song); vm.toast("Agregada a la cola") })
        add("Agregar a playlist" to onAddToPlaylist)
        add("Editar datos" to onEdit)
        if (inPlaylistId != null) add("Quitar de la playlist" to { vm.removeFromPlaylist(inPlaylistId, song) })
        add("Eliminar" to onDelete)
    }
    for ((text, action) in items) DropdownMenuItem({ Text(text) }, { close(); action() })
}

/** Pide un texto (nombre de playlist). */
@Composable
fun TextDialog(title: String, label: String, initial: String, confirm: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(text, { text = it }, label = { Text(label) }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onConfirm(text.trim()); onDismiss() }, enabled = text.isNotBlank()) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        containerColor = SonoColors.surface2,
    )
}

/** Editar título, artista y álbum de una canción. */
@Composable
fun EditSongDialog(song: Song, onSave: (String, String, String) -> Unit, onDismiss: () -> Unit) {
    val title = remember { mutableStateOf(song.title) }
    val artist = remember { mutableStateOf(song.artist) }
    val album = remember { mutableStateOf(song.album) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Editar datos") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(title.value, { title.value = it }, label = { Text("Título") }, singleLine = true)
                OutlinedTextField(artist.value, { artist.value = it }, label = { Text("Artista") }, singleLine = true)
                OutlinedTextField(album.value, { album.value = it }, label = { Text("Álbum") }, singleLine = true)
            }
        },
        confirmButton = { EditSongDialogConfirmButton(onSave, onDismiss, title, artist, album) },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        containerColor = SonoColors.surface2,
    )
}

/** Elegir una playlist (o crear una) para [songIds]. */
@Composable
fun PlaylistPickerDialog(vm: AppViewModel, songIds: List<Long>, onDismiss: () -> Unit) {
    val playlists by vm.playlists.collectAsState()
    val creating = remember { mutableStateOf(false) }
    if (creating.value) {
        TextDialog("Nueva playlist", "Nombre", "", "Crear", { name -> vm.createPlaylist(name, songIds, open = false) }, onDismiss)
        return
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Agregar a playlist") },
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                item { PlaylistPickerCreateRow(creating) }
                items(playlists.size, PlaylistPickerItemKey({ p: PlaylistInfo -> p.id }, playlists), PlaylistPickerItemContentType(PlaylistPickerDefaultContentType, playlists)) { i ->
                    val p = playlists[i]
                    Row(
                        Modifier.fillMaxWidth().sonoClickable(RoundedCornerShape(10.dp), PlaylistPickerAddAction(vm, p, songIds, onDismiss)).padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        PlaylistCoverArt(p, Modifier.size(40.dp))
                        Text(p.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
        containerColor = SonoColors.surface2,
    )
}

/** Confirmar un borrado, con la opción de borrar también el archivo. */
@Composable
fun DeleteDialog(message: String, fileOption: String, onConfirm: (Boolean) -> Unit, onDismiss: () -> Unit) {
    var deleteFile by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(message) },
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(deleteFile, { deleteFile = it })
                Text(fileOption, fontSize = 14.sp)
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(deleteFile); onDismiss() }) { Text("Eliminar", color = SonoColors.err) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        containerColor = SonoColors.surface2,
    )
}

/** Portada de una playlist: hasta cuatro portadas de sus canciones, o su color. */
@Composable
fun PlaylistCoverArt(info: PlaylistInfo, modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(8.dp), iconSize: Dp = 24.dp) {
    val covers = info.covers
    if (covers.size < 4) {
        Box(modifier.clip(shape).background(tintOf(info.name, 0.55f, 0.4f)), contentAlignment = Alignment.Center) {
            Icon(Icons.AutoMirrored.Rounded.QueueMusic, null, Modifier.size(iconSize), tint = Color.White)
        }
        return
    }
    Column(modifier.clip(shape)) {
        for (row in covers.chunked(2)) Row(Modifier.weight(1f)) {
            for (c in row) CoverArt(Song(uri = c.uri, title = "", artist = "", kind = if (c.isVideo) Song.KIND_VIDEO else Song.KIND_AUDIO),
                Modifier.weight(1f).fillMaxWidth(), RoundedCornerShape(0.dp), 0.dp)
        }
    }
}

@Composable
fun LikedCoverArt(modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(8.dp), iconSize: Dp = 24.dp) =
    Box(modifier.clip(shape).background(tintedBackground(Color(0xFFDB2777), 1f)), contentAlignment = Alignment.Center) {
        Icon(Icons.Rounded.Favorite, null, Modifier.size(iconSize), tint = Color.White)
    }

@Composable
fun SongsCoverArt(modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(8.dp), iconSize: Dp = 24.dp) =
    Box(modifier.clip(shape).background(tintedBackground(Color(0xFF6D28D9), 1f)), contentAlignment = Alignment.Center) {
        Icon(Icons.Rounded.MusicNote, null, Modifier.size(iconSize), tint = Color.White)
    }
