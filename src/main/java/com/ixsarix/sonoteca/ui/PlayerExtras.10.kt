/*
 * Shows three Compose pieces of the paid-plan and continuous-playback UI, all driven by
 * AppViewModel. None of them decides when it opens: the dialogs only render, and every close or
 * choice goes back to the view model through its setters. The banner is the exception, since it
 * works out its own visibility from collected entitlement and UI state plus the view model's
 * flags.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixsarix.sonoteca.core.plan.MediaKind
import com.ixsarix.sonoteca.core.player.StillThere

/** Elige tras cuántos minutos sin actividad se pregunta “¿Sigues ahí?”. */
@Composable
fun StillThereOptionsDialog(vm: AppViewModel) {
    // Tapping outside and pressing "Cerrar" both call setStillThereOptions(false), so either way
    // the dialog closes without changing the chosen minutes.
    AlertDialog(
        onDismissRequest = { vm.setStillThereOptions(false) },
        confirmButton = {
            TextButton(onClick = { vm.setStillThereOptions(false) }) { Text("Cerrar") }
        },
        title = { Text("Música sin fin", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(
                    "La música sigue sola con canciones parecidas. " +
                        "Si pasa este tiempo sin que toques nada, " +
                        "te preguntamos “¿Sigues ahí?” antes de seguir.",
                    color = SonoColors.muted, fontSize = 14.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // An option is marked as selected only when it equals vm.stillThereMinutes, so a
                // stored value missing from OPTIONS leaves none marked. A tap saves the minutes
                // first and then closes the dialog.
                StillThere.OPTIONS.forEach { min ->
                    SheetOption(
                        StillThere.label(min), vm.stillThereMinutes == min,
                        onClick = { vm.setStillThere(min); vm.setStillThereOptions(false) },
                    )
                }
            }
        },
        containerColor = SonoColors.surface2,
    )
}

/** Barra "Suscríbete" para quien no tiene plan de pago. */
@Composable
fun PremiumBanner(vm: AppViewModel, modifier: Modifier = Modifier) {
    // Collecting these flows with the lifecycle makes the banner recompose when the entitlement or
    // UI state changes.
    val entitlement by vm.entitlement.collectAsStateWithLifecycle()
    val captive by vm.uiState.collectAsStateWithLifecycle()
    // Only the AUDIO unlock is checked, so any entitlement that unlocks audio counts as paid here.
    val hasPaid = entitlement.unlocks(MediaKind.AUDIO)
    // All four conditions must hold for the banner to appear. For example, billing available, no
    // audio unlock, online and not dismissed shows it, while being offline alone hides it and
    // emits nothing.
    if (vm.billingAvailable && !hasPaid && !captive.isOffline && !vm.premiumBannerDismissed) {
        // Because clickable sits before padding, the touch area covers the padded space, and
        // tapping anywhere on the bar requests premium.
        Row(
            modifier.fillMaxWidth()
                .background(Brush.horizontalGradient(listOf(SonoColors.violet, SonoColors.cyan)))
                .clickable { vm.requestPremium() }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the text only the width left after the button and the ✕. Long copy
            // therefore wraps or ellipsizes instead of pushing them off the bar.
            Column(Modifier.weight(1f)) {
                Text("Descarga lo que escuchas", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = Color.White)
                Text(
                    "Música y vídeo para escuchar sin conexión, y vídeo en la pantalla.",
                    fontSize = 11.sp, color = Color.DarkGray, maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
            // The button repeats the bar's own action, giving it a visible target.
            TextButton(onClick = { vm.requestPremium() }, contentPadding = PaddingValues(horizontal = 10.dp)) {
                Text("Suscríbete", fontWeight = FontWeight.ExtraBold, fontSize = 13.sp, color = SonoColors.bg)
            }
            // The ✕ has its own clickable, which takes the tap, so dismissing does not also
            // trigger the bar's requestPremium.
            Text(
                "✕", color = Color.DarkGray, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { vm.dismissPremiumBanner() }.padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
}

/** Ventana de venta de las ventajas del plan. */
@Composable
fun PremiumDialog(vm: AppViewModel) {
    // Tapping outside and pressing "Ahora no" both go through dismissPremium.
    AlertDialog(
        onDismissRequest = { vm.dismissPremium() },
        confirmButton = {
            TextButton(onClick = { vm.dismissPremium() }) { Text("Ahora no", color = SonoColors.muted) }
        },
        title = { Text("Hazte Premium", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // Each benefit gets a row with a check mark. weight(1f) on the text lets long
                // lines wrap beside the mark rather than under it.
                listOf(
                    "Descarga música, radio y vídeo para reproducir sin conexión.",
                    "Lleva tu música, tus listas y tus favoritos a todos tus dispositivos.",
                    "Construye listas de reproducción inteligentes con reglas sobre tu música.",
                    "Cambia la velocidad y el tono de lo que escuchas.",
                    "Apoya al desarrollador para seguir trabajando en Sonoteca.",
                ).forEach { ventaja ->
                    Row(Modifier.padding(vertical = 4.dp)) {
                        Text("✓  ", fontWeight = FontWeight.ExtraBold, color = SonoColors.cyan, fontSize = 14.sp)
                        Text(ventaja, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    }
                }
                // The muted footer sits below the list, separated by top padding.
                Text(
                    "Tu música y la configuración de ecualizador se quedan en este dispositivo: son todas tuyas.",
                    color = SonoColors.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp),
                )
            }
        },
        containerColor = SonoColors.surface2,
    )
}
