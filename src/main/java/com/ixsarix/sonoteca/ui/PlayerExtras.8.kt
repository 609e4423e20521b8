/*
 * Draws a tappable card row with a circular icon badge beside a bold title and a muted
 * description.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsarix.sonoteca.core.plan.MediaKind

@Composable
private fun KindCard(icon: ImageVector, title: String, desc: String, onClick: () -> Unit) {
    // Clip comes before background and the click modifier so the fill and tap area follow the
    // rounded corners, and padding comes last so the 16 dp inset stays inside the clickable area.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(SonoColors.surface)
            .sonoClickable(RoundedCornerShape(16.dp), onClick = onClick).padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 48 dp circle keeps the badge the same size for any icon, which sits centered
        // in it.
        Box(Modifier.size(48.dp).background(SonoColors.grad, CircleShape), contentAlignment = Alignment.Center) {
            // A null contentDescription marks the icon as decorative, so only the text is
            // announced.
            Icon(icon, contentDescription = null, tint = SonoColors.onAccent)
        }
        // Arrangement.Start adds no spacing, so this start padding is the only gap between badge
        // and text.
        Column(Modifier.padding(start = 14.dp)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 17.sp)
            Text(desc, color = SonoColors.muted, fontSize = 13.sp)
        }
    }
}
