/*
 * Renders a padded, full-width row of two buttons for a song list. One button plays the list in
 * its given order and the other plays a shuffled copy, both starting from the first entry.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixsarix.sonoteca.data.Song

@Composable
internal fun LazyItemScope.DownloadedMusicButtons(vm: AppViewModel, songs: List<Song>) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, end = 8.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top
    ) {
        // Index 0 starts playback at the first song of the list as it was passed in.
        GradientButton("Reproducir", { vm.play(songs, 0) }, icon = Icons.Rounded.PlayArrow)
        // shuffled returns a new list, so songs itself keeps its order and each press draws a
        // fresh random order.
        OutlineButton("Aleatorio", { vm.play(songs.shuffled(), 0) }, icon = Icons.Rounded.Shuffle)
    }
}
