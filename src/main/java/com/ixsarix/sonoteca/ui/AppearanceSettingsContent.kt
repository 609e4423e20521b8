/*
 * Fills the appearance card with a bold heading, a muted hint line, and then ThemePicker, which is
 * given the view model.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class AppearanceSettingsContent(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(
      scope: ColumnScope,
    ) {
      Text(text = "Apariencia", fontSize = 18.sp, fontWeight = FontWeight.Bold)
      Text(text = "Elige el color de la app.", color = SonoColors.muted, fontSize = 14.sp)
      // This card keeps no theme state of its own, so everything after the two labels is left to
      // ThemePicker.
      ThemePicker(vm)
    }
}
