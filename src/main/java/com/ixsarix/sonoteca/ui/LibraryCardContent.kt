/*
 * Fills a card column describing the user's library. It explains the Sonoteca folder at
 * Storage.userPath, shows the song count and total duration from the stats State, and offers a
 * button that asks the view model to rescan the folder. Reading stats.value ties the text to stats
 * updates.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.ixsarix.sonoteca.data.LibraryStats
import com.ixsarix.sonoteca.data.Storage
import com.ixsarix.sonoteca.util.formatTotal
import com.ixsarix.sonoteca.util.plural

@Composable
internal fun ColumnScope.LibraryCardContent(vm: AppViewModel,
    stats: State<LibraryStats>,) {
    Text("Tu música", fontWeight = FontWeight.Bold, fontSize = 18.sp)
    Text(
        "Sonoteca solo usa su propia carpeta: ${Storage.userPath}, con Música (una subcarpeta " +
            "por playlist) y Videos. No lee audios de WhatsApp ni de otras apps. Si copias " +
            "canciones a esa carpeta, aparecen al revisarla.",
        color = SonoColors.muted, fontSize = 14.sp,
    )
    // plural picks "canción" or "canciones" to match the count, and formatTotal renders the
    // total seconds; a middle dot joins the two.
    Text("${plural(stats.value.songs, "canción", "canciones")} · ${formatTotal(stats.value.seconds)}",
        color = SonoColors.muted, fontSize = 13.sp)
    // The label and the enabled flag both follow vm.syncing, so while a scan runs the button
    // reads Revisando… and cannot start another manual sync.
    OutlineButton(
        if (vm.syncing) "Revisando…" else "Revisar carpeta Sonoteca",
        { vm.sync(announce = true) },
        icon = Icons.Rounded.Folder, enabled = !vm.syncing,
    )
}
