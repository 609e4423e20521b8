/*
 * Shows a modal dialog about playback being paused after a period without interaction, built from
 * the view model's engine and settings and the current player state. Confirming calls the engine's
 * continueAfterBreak, and a clickable text line sets the view model's stillThereOptions flag for
 * the break-notice settings.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixsarix.sonoteca.core.player.StillThere
import com.ixsarix.sonoteca.player.PlayerUiState

/**
 * The caller decides when this dialog appears; it reads the current track from st and the
 * configured minutes from vm.
 */
@Composable
fun StillThereDialog(vm: AppViewModel, st: PlayerUiState) {
    AlertDialog(
        // The dialog can only be closed through its buttons.
        onDismissRequest = {},
        confirmButton = {
            GradientButton("S\u00ed, continuar", { vm.engine.continueAfterBreak() })
        },
        icon = { Icon(Icons.Filled.Pause, contentDescription = null) },
        title = { Text("\u00bfSegu\u00eds ah\u00ed?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Yields an empty suffix when there is no current track or it has no title, so the
                // message simply ends after the pause explanation.
                val next = st.current?.title?.let { " Lo siguiente: $it" } ?: ""
                // The minutes value is formatted by StillThere.label rather than shown as a raw
                // number.
                Text("Pausamos la m\u00fasica porque pasaron " + StillThere.label(vm.stillThereMinutes) + " sin que toques nada." + next)
                // Clicking this text only sets stillThereOptions to true; nothing here closes this
                // dialog or resumes playback.
                Text(
                    "Configurar aviso de descanso",
                    modifier = Modifier.sonoClickable(RoundedCornerShape(8.dp)) { vm.stillThereOptions = true }
                        .padding(vertical = 4.dp),
                    color = SonoColors.accentText,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        containerColor = SonoColors.surface2,
    )
}
