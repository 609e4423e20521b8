/*
 * Supplies the three items of a downloaded video's dropdown menu: play, edit and delete. Each item
 * first closes the menu by setting the shared open flag to false, then acts on v. Play starts
 * playback directly through the view model, while edit and delete only store v in the state
 * holders the caller passed in and leave the next step to that caller.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixsarix.sonoteca.data.Song

/** Dropdown options for a downloaded video. */
@Composable
internal fun ColumnScope.DownloadedVideosMenuContent(vm: AppViewModel, videos: List<Song>, v: Song, open: MutableState<Boolean>, edit: MutableState<Song?>, delete: MutableState<Song?>) {
    // Passes the full list plus v's position from indexOf, which finds the first equal element and
    // gives -1 when v is absent.
    DropdownMenuItem(
        text = { Text("Reproducir") },
        onClick = CloseAndPlayVideoAction(vm, videos, v, open),
        leadingIcon = { Icon(Icons.Rounded.PlayArrow, contentDescription = null) }
    )
    // Nothing is edited here; v is only recorded in edit for the caller to pick up.
    DropdownMenuItem(
        text = { Text("Editar") },
        onClick = CloseAndEditVideoAction(v, open, edit),
        leadingIcon = { Icon(Icons.Rounded.Edit, contentDescription = null) }
    )
    // Nothing is deleted here; setting delete only marks v for the caller to handle.
    DropdownMenuItem(
        text = { Text("Eliminar") },
        onClick = CloseAndDeleteVideoAction(v, open, delete),
        leadingIcon = { Icon(Icons.Rounded.Delete, contentDescription = null) }
    )
}
