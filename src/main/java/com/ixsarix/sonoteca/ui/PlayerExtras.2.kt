/*
 * Shows the equalizer dialog, with controls that depend on whether the account's entitlement
 * includes the equalizer feature. It reads the entitlement as state and captures the band layout,
 * the range and the starting levels from the engine once. It then keeps the enabled, levels, bass
 * and sleep values as remembered state, which EqualizerDialogBody shares with the title switch.
 * Premium accounts get an on/off switch and a single close button, while other accounts get a lock
 * chip and the choice to close or to open the upgrade prompt.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

@Composable
fun EqualizerDialog(vm: AppViewModel) {
    // collectAsState recomposes the dialog whenever the entitlement emits, so premium can change
    // while the dialog is open.
    val ent by vm.account.entitlement.collectAsState()
    val premium = ent.features.equalizer
    // remember has no keys here, so bands and range are read from the engine only on first
    // composition and later engine changes are not picked up while the dialog stays shown.
    val bands = remember { vm.engine.eqBands() }
    val range = remember { vm.engine.eqRange() }
    // Starts from the saved setting once; after that only the switch below changes it.
    val enabled = remember { mutableStateOf(vm.c.settings.eqEnabled) }
    val levels = remember { mutableStateOf(vm.engine.eqLevels()) }
    val bass = remember { mutableIntStateOf(vm.c.settings.bassStrength) }
    val sleep = remember { mutableStateOf<Int?>(null) }
    AlertDialog(
        onDismissRequest = remember(vm) { { vm.setEqOpen(false) } },
        containerColor = SonoColors.surface2,
        confirmButton = {
            if (premium) {
                // Keying on vm keeps the same click lambda across recompositions until vm changes.
                TextButton(onClick = remember(vm) { {
                    vm.setEqOpen(false)
                } }) { Text("Listo") }
            } else {
                TextButton(onClick = remember(vm) { {
                    // The dialog closes before the upgrade prompt opens, with a trigger message
                    // saying which features are locked.
                    vm.setEqOpen(false)
                    vm.showUpgrade(trigger = "El ecualizador y el refuerzo de bajos son Premium")
                } }) { Text("Ver planes") }
            }
        },
        dismissButton = {
            if (!premium) {
                TextButton(onClick = remember(vm) { {
                    vm.setEqOpen(false)
                } }) { Text("Cerrar") }
            }
        },
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Rounded.Equalizer, contentDescription = null, tint = SonoColors.accent2)
                Text(
                    "  Ecualizador",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.ExtraBold
                )
                if (premium) {
                    val checked = enabled.value
                    // Each toggle updates both the local state and the engine, so the switch and
                    // the audio stay in step.
                    Switch(
                        checked = checked,
                        onCheckedChange = { on ->
                            enabled.value = on
                            vm.engine.setEq(on)
                        },
                        colors = SwitchDefaults.colors(checkedTrackColor = SonoColors.accent)
                    )
                } else {
                    // For non-premium accounts the chip takes the switch's place, so they have no
                    // control to turn the equalizer on.
                    Chip("Premium", SonoColors.warn, icon = Icons.Rounded.Lock)
                }
            }
        },
        text = {
            EqualizerDialogBody(premium, bands, vm, range, sleep, levels, bass, enabled)
        }
    )
}
