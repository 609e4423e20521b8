package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// "Escuchado recientemente" + un "Ver todo" pulsable que abre el historial.
@Composable
internal fun LazyItemScope.RecentHeader(pad: Dp, vm: AppViewModel) = Row(
        Modifier.fillMaxWidth().padding(pad, 0.dp),
        Arrangement.Start, Alignment.CenterVertically
    ) {
        // weight(1f) makes the title absorb the leftover width, which pushes the link to the end
        // of the row.
        SectionTitle("Escuchado recientemente", Modifier.weight(1f))
        // Modifier order matters here: the 16dp top padding sits outside the clickable area, while
        // the 8/6dp padding after it lies inside, enlarging the touch target and the rounded
        // ripple.
        Text(
            "Ver todo",
            Modifier.padding(top = 16.dp).sonoClickable(RoundedCornerShape(8.dp)) { vm.openHistory() }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            fontSize = 14.sp, fontWeight = FontWeight.Bold, color = SonoColors.accentText
        )
    }
