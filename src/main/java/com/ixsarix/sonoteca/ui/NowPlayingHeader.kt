/*
 * Draws the now-playing header row: a collapse button whose action clears vm.nowPlayingOpen, a
 * centered muted title, and a queue button whose action sets vm.queueOpen. It keeps no state of
 * its own and only writes those two flags on the view model.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

class NowPlayingHeader(private val vm: AppViewModel) {

    /**
     * Being operator invoke, an instance is rendered by calling it like a function, as header().
     */
    @Composable
    operator fun invoke() {
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SIconButton(Icons.Rounded.KeyboardArrowDown, "Cerrar", { vm.nowPlayingOpen = false })
            // weight(1f) gives the title all the width left between the two buttons, which keeps
            // it centered in the row.
            Text(
                "Reproduciendo", Modifier.weight(1f), color = SonoColors.muted,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            )
            SIconButton(Icons.Rounded.QueueMusic, "Cola de reproducción", { vm.queueOpen = true })
        }
    }
}
