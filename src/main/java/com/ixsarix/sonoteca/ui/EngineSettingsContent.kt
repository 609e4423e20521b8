/*
 * Shows the download-engine card: a heading, a short note, and a refresh-icon button that asks the
 * view model to update the engine.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class EngineSettingsContent(private val vm: AppViewModel, private val onlineState: State<Boolean>) {
    @Composable
    operator fun invoke(
      scope: ColumnScope,
    ) {
      Text(text = "Motor de descargas", fontSize = 18.sp, fontWeight = FontWeight.Bold)
      Text(text = "YouTube cambia seguido. Si las descargas fallan, actualiza el motor (yt-dlp).", color = SonoColors.muted, fontSize = 14.sp)
      // The enabled flag follows onlineState. While offline the button cannot be tapped, so
      // updateDownloadEngine is only called when online.
      OutlineButton(
        "Actualizar motor de descargas",
        onClick = { vm.updateDownloadEngine() },
        icon = Icons.Rounded.Refresh,
        enabled = onlineState.value,
      )
    }
}
