/*
 * Builds the YouTube connection card: a heading and an explanation, then one row with a status
 * chip and buttons to connect, reconnect or disconnect. Two State<Boolean> holders drive it. One
 * tells whether stored cookies exist and the other whether the device is online. Because their
 * values are read during composition here, the card recomposes whenever either one changes.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class YouTubeSettingsContent(private val onlineState: State<Boolean>, private val vm: AppViewModel, private val cookiesState: State<Boolean>) {
    @Composable
    operator fun invoke(
      scope: ColumnScope,
    ) {
      Text(text = "Conexión con YouTube", fontSize = 18.sp, fontWeight = FontWeight.Bold)
      Text(text = "Si YouTube bloquea tus descargas (“confirma que no eres un bot”), conéctate una vez. La sesión queda solo en este dispositivo.", color = SonoColors.muted, fontSize = 14.sp)
      Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Session status
        if (cookiesState.value) {
          Chip("Conectado", SonoColors.ok, icon = Icons.Rounded.Check)
        } else {
          Chip("Sin conectar", SonoColors.muted)
        }
        // The button is disabled while offline. The handler also re-reads onlineState when
        // tapped, and if it is false it shows a toast instead of navigating.
        OutlineButton(
          if (cookiesState.value) "Reconectar" else "Conectar con YouTube",
          onClick = {
            if (onlineState.value) {
              vm.navigate(Route.YoutubeConnect)
            } else {
              vm.toast("Conéctate a internet para usar esta opción")
            }
          },
          enabled = onlineState.value,
        )
        // Disconnect appears only while cookies exist. It clears them through downloads, then
        // shows a toast.
        if (cookiesState.value) {
          OutlineButton(
            "Desconectar",
            onClick = {
              vm.downloads.clearCookies()
              vm.toast("YouTube desconectado")
            },
            danger = true,
          )
        }
      }
    }
}
