/*
 * Renders a tappable "Nueva playlist" row as a lazy-list item. Its only effect is setting the
 * shared creating state to true, which the picker that passed in that state reads. Nothing here
 * sets it back to false.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Fila "Nueva playlist" del picker: al pulsarla pasa el picker al modo de creación. */
@Composable
internal fun LazyItemScope.PlaylistPickerCreateRow(creating: MutableState<Boolean>,) {
    // Clickable comes before padding, so the 10dp padding lies inside the tap area and the
    // whole full-width row responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .sonoClickable { creating.value = true }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The null content description leaves the icon unlabelled, while the text beside it
        // names the action.
        Icon(Icons.Rounded.Add, null, tint = SonoColors.accent)
        Text(
            "Nueva playlist",
            color = SonoColors.accentText,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
