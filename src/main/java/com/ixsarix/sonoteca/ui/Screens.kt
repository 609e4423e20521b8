/*
 * Builds the library screens with Jetpack Compose: a library menu with the liked songs, all songs
 * and each playlist, and a reusable song list that plays, searches, selects and edits songs. Both
 * screens collect the view model's song and playlist flows and recompose when they emit. User
 * actions go back to the view model or its playback engine, and navigation pushes a new route onto
 * the view model's nav stack. On a wide layout the library keeps the menu on the left and shows
 * the chosen list embedded on the right instead of navigating. Dialogs are driven by nullable or
 * boolean state: setting the state shows the dialog, and its dismiss callback clears it.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsarix.sonoteca.data.Song
import java.util.Calendar
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update

/**
 * Vertical gradient from the given colour, at the given alpha at the top, down to the screen
 * background at the bottom, so tinted headers and tiles fade into the page.
 */
internal fun tintedBackground(c: Color, alpha: Float = 0.6f): Brush =
    Brush.verticalGradient(listOf(c.copy(alpha = alpha), SonoColors.bg))

/**
 * Picks the greeting from the device's local hour in 24-hour form: hours 0 to 11 give the morning
 * text, 12 to 18 the afternoon text, and 19 to 23 the evening text. For example, 12:00 gives
 * "Buenas tardes" and 19:00 gives "Buenas noches".
 */
internal fun greeting(): String {
    val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    return when {
        h < 12 -> "Buenos días"
        h < 19 -> "Buenas tardes"
        else -> "Buenas noches"
    }
}

/**
 * Controlled single-line search box: it keeps no text state of its own, so the caller must store
 * what onChange delivers and pass it back as value.
 */
@Composable
fun SearchField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text(placeholder, color = SonoColors.placeholder) },
        leadingIcon = { SIcon(Icons.Rounded.Search, size = 18.dp) },
        trailingIcon = {
            if (value.isNotEmpty()) {
                // The clear button appears only while there is text, and it empties the field by
                // sending an empty string through the same onChange path as typing.
                SIconButton(Icons.Rounded.Close, "Borrar", onClick = { onChange("") }, size = 40.dp)
            }
        },
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = SonoColors.surface2,
            unfocusedContainerColor = SonoColors.surface2,
            focusedBorderColor = SonoColors.accent,
            unfocusedBorderColor = SonoColors.line,
        ),
    )
}

/**
 * One tappable library entry made of an icon slot and a title over a one-line subtitle; selected
 * rows get the hover background.
 */
@Composable
internal fun LibRow(
    title: String,
    subtitle: String,
    pad: Dp,
    selected: Boolean,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    // The outer horizontal padding is pad minus 8dp and the inner padding is 8dp, so the text
    // still lines up with pad while the highlight reaches 8dp further out. With pad = 24dp the
    // highlight starts at 16dp and the content at 24dp.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = pad - 8.dp, vertical = 2.dp)
            .background(if (selected) SonoColors.hover else Color.Transparent, RoundedCornerShape(12.dp))
            .sonoClickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        icon()
        // The text column takes all width left over after the icon, so a long title is cut with an
        // ellipsis instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = SonoColors.muted, fontSize = 13.sp, maxLines = 1)
        }
    }
}

/**
 * Shows one dialog for each non-null song argument, so several can be open at once. All of them
 * share the single dismiss callback, which the caller must use to null the matching state.
 */
@Composable
fun SongDialogs(vm: AppViewModel, editSong: Song?, pickPlaylistSongs: Song?, deleteSong: Song?, dismiss: () -> Unit) {
    if (editSong != null) EditSongDialog(editSong, { t, a, al -> vm.editSong(editSong, t, a, al) }, dismiss)
    // A single song is wrapped in a one-element id list because the picker works on lists of ids.
    if (pickPlaylistSongs != null) PlaylistPickerDialog(vm, listOf(pickPlaylistSongs.id), dismiss)
    if (deleteSong != null) DeleteDialog("¿Eliminar “${deleteSong.title}”?", "Borrar también el archivo del dispositivo", { df -> vm.deleteSongs(listOf(deleteSong), df) }, dismiss)
}

// ═══════════════════════════════════════  Biblioteca
@Composable
fun LibraryScreen(vm: AppViewModel, pad: Dp, wide: Boolean, showMinPlayer: Boolean = true, onOpenPlayer: (() -> Unit)? = null) {
    val songs by vm.songs.collectAsState()
    val playlists by vm.playlists.collectAsState()
    var showCreate by remember { mutableStateOf(false) }
    // The selection key is "liked", "songs" or "pl" followed by a playlist id. Because it is
    // saveable, it survives configuration changes, and it only affects the wide layout.
    var selKey by rememberSaveable { mutableStateOf("liked") }
    // Recounted from the collected songs on every recomposition, so the "Me gusta" subtitle
    // follows like toggles at once.
    val likedCount = songs.count { it.liked }

    // Lista de "Me gusta", "Todas las canciones" y playlists; en pantalla ancha selecciona, si no navega.
    val list: @Composable (Modifier) -> Unit = { m ->
        LazyColumn(
            m.background(tintedBackground(SonoColors.accent, 0.18f)),
            contentPadding = PaddingValues(bottom = if (showMinPlayer) 88.dp else 24.dp),
        ) {
            item {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = pad, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Tu biblioteca", fontWeight = FontWeight.Bold, fontSize = 22.sp, modifier = Modifier.weight(1f))
                    SIconButton(Icons.Rounded.Add, "Nueva playlist", onClick = { showCreate = true })
                }
            }
            item {
                // On a wide layout a tap only changes the key that the right pane reads. Otherwise
                // it copies the nav stack into a new list with Route.Liked appended, leaving the
                // previous stack value untouched.
                LibRow("Me gusta", "$likedCount canciones", pad, wide && selKey == "liked", {
                    if (wide) selKey = "liked"
                    else vm.navigate(Route.Liked)
                }) {
                    Box(
                        Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(tintedBackground(Color(0xFFDB2777), 1f)),
                        contentAlignment = Alignment.Center,
                    ) { SIcon(Icons.Rounded.Favorite, size = 22.dp, color = Color.White) }
                }
            }
            item {
                LibRow("Todas las canciones", "${songs.size} canciones", pad, wide && selKey == "songs", {
                    if (wide) selKey = "songs"
                    else vm.navigate(Route.Songs)
                }) {
                    Box(
                        Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(tintedBackground(Color(0xFF6D28D9), 1f)),
                        contentAlignment = Alignment.Center,
                    ) { SIcon(Icons.Rounded.MusicNote, size = 22.dp, color = Color.White) }
                }
            }
            // Playlist rows are keyed by playlist id, so rows keep their identity when playlists
            // are added, removed or reordered.
            items(playlists, key = { it.id }) { p ->
                val key = "pl${p.id}"
                LibRow(p.name, "Playlist", pad, wide && selKey == key, {
                    if (wide) selKey = key
                    else vm.navigate(Route.Playlist(p.id))
                }) {
                    Box(
                        Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(tintedBackground(tintOf(p.name, 0.55f, 0.4f), 1f)),
                        contentAlignment = Alignment.Center,
                    ) { SIcon(Icons.AutoMirrored.Rounded.QueueMusic, size = 22.dp, color = Color.White) }
                }
            }
        }
    }

    // Narrow layout shows only the menu. Wide layout puts a 340dp menu beside a detail pane that
    // fills the rest of the width.
    if (!wide) {
        list(Modifier.fillMaxSize())
    } else {
        Row(Modifier.fillMaxSize()) {
            list(Modifier.width(340.dp).fillMaxSize())
            Box(Modifier.weight(1f).fillMaxSize().background(SonoColors.bg), contentAlignment = Alignment.TopStart) {
                // Maps the selection key to a route. A key such as "pl7" becomes Route.Playlist(7)
                // only while playlist 7 still exists; if it was deleted, or the key is "liked",
                // the pane falls back to the liked songs, so toLong only ever sees a known id.
                val route = when {
                    selKey == "songs" -> Route.Songs
                    selKey.startsWith("pl") && playlists.any { "pl${it.id}" == selKey } -> Route.Playlist(selKey.removePrefix("pl").toLong())
                    else -> Route.Liked
                }
                SongListScreen(vm, route, pad, embedded = true)
            }
        }
    }

    // open is true only on the narrow layout, because on a wide layout the menu and detail pane
    // are already visible together.
    if (showCreate) {
        TextDialog(
            title = "Nueva playlist", label = "Nombre", initial = "", confirm = "Crear",
            onConfirm = { name -> vm.createPlaylist(name, open = !wide) }, onDismiss = { showCreate = false },
        )
    }
}

// ═══════════════════════════════════════  listado reutilizable
/**
 * Lista de canciones reutilizada para "Me gusta", "Todas las canciones" y las playlists.
 */
@Composable
fun SongListScreen(vm: AppViewModel, route: Route, pad: Dp, embedded: Boolean = false) {
    // The engine state is read so that each row can mark the song that is currently loaded.
    val songs by vm.songs.collectAsState()
    val playlists by vm.playlists.collectAsState()
    val playerHolder = vm.engine.state.collectAsState()
    val playerState by playerHolder
    val playlist = route as? Route.Playlist
    // info is null for non-playlist routes and also for a playlist id that is no longer in the
    // collected list. That null hides the rename and delete controls and their dialogs.
    val info = playlist?.let { r -> playlists.firstOrNull { it.id == r.id } }
    // The flow is remembered per route, so recompositions reuse the same flow and collectAsState
    // does not restart collection. Routes other than playlists use a one-shot empty flow.
    val routeFlow = remember(route) {
        when (route) {
            is Route.Playlist -> vm.playlistSongs(route.id)
            else -> flowOf(emptyList<Song>())
        }
    }
    val routeSongs by routeFlow.collectAsState(initial = emptyList())
    // base is the unfiltered song set for the route, while list further down is base narrowed by
    // the search query.
    val base = when (route) {
        is Route.Liked -> songs.filter { it.liked }
        is Route.Songs -> songs
        is Route.Playlist -> routeSongs
        else -> songs
    }
    // Keyed on route, so the query resets when the route changes but survives configuration
    // changes within the same route.
    var query by rememberSaveable(route) { mutableStateOf("") }
    // vm.filter is rerun only when base or query changes, not on every recomposition.
    val list = remember(base, query) { vm.filter(base, query) }
    // Selected song ids are kept in a snapshot list, so adding or removing ids recomposes readers.
    // Keying on route clears the selection when another list is shown.
    val selected = remember(route) { mutableStateListOf<Long>() }
    val selecting = selected.isNotEmpty()
    var editSong by remember { mutableStateOf<Song?>(null) }
    var addToPlaylist by remember { mutableStateOf<List<Long>?>(null) }
    var deleteSongs by remember { mutableStateOf<List<Song>?>(null) }
    val renamePl = remember { mutableStateOf(false) }
    val deletePl = remember { mutableStateOf(false) }

    val title = when (route) { is Route.Liked -> "Me gusta"; is Route.Playlist -> info?.name ?: "Playlist"; else -> "Todas las canciones" }
    // Whole seconds summed over base, not over the filtered list. For example, 125000 ms and
    // 185000 ms give 310 seconds, which the header shows as 310 / 60 = 5 min after integer
    // division.
    val totalSec = base.sumOf { it.durationMs } / 1000
    val cover = when (route) {
        is Route.Liked -> Color(0xFFDB2777)
        is Route.Playlist -> tintOf(title, 0.55f, 0.4f)
        else -> Color(0xFF6D28D9)
    }
    // The embedded pane uses a smaller cover and tighter spacing than the full-screen list.
    val coverSize = if (embedded) 150.dp else 220.dp

    LazyColumn(
        Modifier.fillMaxSize().background(SonoColors.bg),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // Cabecera (portada + título + botones) — siempre arriba.
        item {
            SongListHeader(title, base, totalSec, list, playerHolder, route, cover, info, pad, coverSize, embedded, vm, renamePl, deletePl)
        }

        // Barra de selección mientras haya canciones marcadas; si no, el buscador.
        if (selecting) {
            // While at least one song is marked, this bar replaces the search field.
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = pad, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("${selected.size} seleccionadas", color = SonoColors.muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = { selected.clear() }) { Text("Cancelar") }
                    // Deletion takes songs from base, not from list, so marked songs hidden by the
                    // current search are still included.
                    TextButton(onClick = { deleteSongs = base.filter { it.id in selected } }) { Text("Eliminar") }
                    Button(onClick = { addToPlaylist = selected.toList() }, shape = RoundedCornerShape(18.dp), contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)) { Text("Añadir a playlist") }
                }
            }
        } else {
            item {
                SearchField(query, { query = it }, "Buscar", Modifier.padding(horizontal = pad, vertical = 8.dp))
            }
        }

        // The empty message tells a search with no matches apart from a list that has no songs at
        // all.
        if (list.isEmpty()) {
            item { Text(if (query.isNotEmpty()) "Sin resultados." else "No hay canciones aquí.", color = SonoColors.dim, modifier = Modifier.padding(24.dp)) }
        }

        // Rows are keyed by song id, and lazy list keys must be unique, so each id may appear only
        // once in list. The index gives both the row number and the start position for playback.
        itemsIndexed(list, key = { _: Int, it: Song -> it.id }) { idx, s ->
            val checked = s.id in selected
            SongRow(
                number = idx + 1,
                song = s,
                current = playerState.current?.id == s.id,
                playing = playerState.isPlaying,
                horizontalPadding = pad,
                selectMode = selecting,
                selected = checked,
                onClick = {
                    if (selecting) {
                        // In select mode a tap toggles the mark instead of playing; the checkbox
                        // toggle below does the same.
                        if (checked) selected.remove(s.id) else selected.add(s.id)
                    } else {
                        // Starts playback of the whole filtered list at the tapped position, so
                        // the songs that follow are the rest of the visible results.
                        vm.play(list, idx)
                    }
                },
                onToggleSelected = { if (checked) selected.remove(s.id) else selected.add(s.id) },
                onToggleLike = { vm.like(s) },
                onAddToPlaylist = { addToPlaylist = listOf(s.id) },
                onEdit = { editSong = s },
                onRemoveFromPlaylist = (route as? Route.Playlist)?.let { p -> { vm.removeFromPlaylist(p.id, s) } },
                onDelete = { deleteSongs = listOf(s) },
            )
        }
    }

    // Diálogos
    editSong?.let { s -> EditSongDialog(s, { t, a, al -> vm.editSong(s, t, a, al) }, { editSong = null }) }
    // Closing the playlist picker also clears the selection, whether it was opened from the
    // selection bar or from a single row.
    addToPlaylist?.let { ids ->
        PlaylistPickerDialog(vm, ids) { addToPlaylist = null; selected.clear() }
    }
    // The state named ids holds Song objects. One song gives a message with its title, and several
    // give a message with their count.
    deleteSongs?.let { ids ->
        val msg = if (ids.size == 1) "¿Eliminar “${ids.first().title}”?" else "¿Eliminar ${ids.size} canciones?"
        // The selection is cleared only when deletion is confirmed; dismissing the dialog keeps
        // the marked songs.
        DeleteDialog(msg, "Borrar también los archivos del dispositivo", { df -> vm.deleteSongs(ids, df); selected.clear() }, { deleteSongs = null })
    }
    // Both playlist dialogs also require info, so if the playlist disappears while a flag is still
    // set, the dialog simply stops showing.
    if (renamePl.value && info != null) TextDialog("Renombrar playlist", "Nombre", info.name, "Guardar", { n -> vm.renamePlaylist(info.id, n) }, { renamePl.value = false })
    if (deletePl.value && info != null) {
        // Confirming deletes the playlist and closes the dialog. Afterwards info becomes null once
        // the playlists flow drops that playlist.
        AlertDialog(
            onDismissRequest = { deletePl.value = false },
            confirmButton = { TextButton(onClick = { vm.deletePlaylist(info.id); deletePl.value = false }) { Text("Eliminar", color = MaterialTheme.colorScheme.error) } },
            dismissButton = { TextButton(onClick = { deletePl.value = false }) { Text("Cancelar") } },
            title = { Text("¿Eliminar “${info.name}”?", fontWeight = FontWeight.Bold) },
            text = { Text("Las canciones seguirán en la biblioteca.", color = SonoColors.muted) },
            containerColor = SonoColors.surface2,
        )
    }
}
