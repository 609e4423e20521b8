/*
 * Applies a picked sleep timer to the view model's engine, closes the sleep dialog and confirms
 * the choice with a toast. It also draws a full-width tappable option row for sheets and formats
 * sample rates as Hz or kHz text.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsarix.sonoteca.player.SleepTimer

private fun sleepTimerDialogSet(m: AppViewModel, t: SleepTimer) {
    // The timer is set on the engine and the dialog is closed before the toast is shown.
    m.engine.sleepTimer = t; m.sleepOpen = false
    // When sleepLabel returns null for t, the fixed fallback text is shown instead.
    m.toast(sleepLabel(t) ?: "Temporizador apagado")
}

@Composable private fun SheetOption(text: String, selected: Boolean = false, danger: Boolean = false, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().sonoClickable(shape = RoundedCornerShape(10.dp), onClick = onClick).padding(horizontal = 8.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // weight(1f) lets the label take the spare width, so the check icon sits at the row's
        // right end; danger only changes the text color.
        Text(text, color = if (danger) SonoColors.err else SonoColors.text, fontSize = 16.sp, modifier = Modifier.weight(1f))
        if (selected) Icon(Icons.Rounded.Check, null, tint = SonoColors.accent2)
    }
}

// kHz values keep one truncated decimal, e.g. 44100 -> "44,1 kHz"
internal fun formatHz(hz: Int): String = if (hz >= 1000) "${hz / 1000}${if (hz % 1000 >= 100) "," + (hz % 1000) / 100 else ""} kHz" else "$hz Hz"
