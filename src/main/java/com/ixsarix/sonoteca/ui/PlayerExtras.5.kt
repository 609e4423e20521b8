/*
 * Renders the full-width Premium purchase dialog, driven entirely by fields on AppViewModel. Every
 * way out (outside tap or back, the close icon, "Ahora no") only sets vm.upgradeOpen to false. The
 * header shows the optional vm.upgradeReason, the body lists the benefits, and the payment button
 * hands vm.account.upgradeUrl() to vm.openAccountPage along with a callback that sets
 * vm.awaitingPayment. "Ya pagué" then calls vm.refreshAccount(true).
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Ventana de compra de Premium. */
@Composable
fun PremiumDialog(vm: AppViewModel) {
    val ctx = LocalContext.current
    val online by vm.online.collectAsState()
    // Turning off usePlatformDefaultWidth lets the card span the screen width minus the 20dp
    // margin, instead of the platform's narrower dialog width.
    Dialog(onDismissRequest = { vm.upgradeOpen = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Modifier order matters here. Padding comes first, so it acts as a transparent outer
        // margin. Clip and background then shape the rounded card. verticalScroll comes last, so
        // on short screens the content scrolls inside the clipped card.
        Column(
            Modifier
                .padding(20.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(SonoColors.surface2)
                .verticalScroll(rememberScrollState()),
        ) {
            // ── Cabecera con el degradado de la marca ──
            Box(Modifier.fillMaxWidth().background(SonoColors.grad).padding(20.dp)) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.WorkspacePremium, null, tint = SonoColors.onAccent, modifier = Modifier.size(34.dp))
                        // The leading spaces in the string act as the gap after the icon.
                        // weight(1f) takes the leftover row width, which pushes the close button
                        // to the right edge.
                        Text("  Sonoteca Premium", modifier = Modifier.weight(1f), color = SonoColors.onAccent, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                        SIconButton(Icons.Rounded.Close, "Cerrar", { vm.upgradeOpen = false }, size = 36.dp, tint = SonoColors.onAccent)
                    }
                    // The reason badge appears only when upgradeReason is non-null. Its background
                    // sits between the two paddings, so the tint covers the 10/6dp inner padding
                    // but not the 10dp top margin.
                    vm.upgradeReason?.let {
                        Text(
                            it,
                            modifier = Modifier.padding(top = 10.dp).background(SonoColors.onAccent.copy(alpha = 0.14f), RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 6.dp),
                            color = SonoColors.onAccent,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Aligning the row to the bottom, plus the 8dp bottom padding on the smaller
                    // text, keeps " al mes" beside the lower part of the 44sp price rather than at
                    // its very bottom.
                    Row(verticalAlignment = Alignment.Bottom, modifier = Modifier.padding(top = 14.dp)) {
                        Text("S/ 5", color = SonoColors.onAccent, fontSize = 44.sp, fontWeight = FontWeight.Black)
                        Text(" al mes", modifier = Modifier.padding(bottom = 8.dp), color = SonoColors.onAccent, fontSize = 18.sp)
                    }
                    Text("Menos que un menú. Sin contratos: pagas solo los meses que quieras.", color = SonoColors.onAccentSoft, fontSize = 14.sp)
                }
            }
            // ── Beneficios ──
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Each benefits entry becomes one row: b.icon in a tinted circle, b.title in bold,
                // and b.free as a muted line below it.
                benefits.forEach { b ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(40.dp).background(SonoColors.accent.copy(alpha = 0.18f), CircleShape), contentAlignment = Alignment.Center) {
                            Icon(b.icon, null, tint = SonoColors.accent2, modifier = Modifier.size(22.dp))
                        }
                        Column(Modifier.padding(start = 12.dp)) {
                            Text(b.title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text(b.free, color = SonoColors.muted, fontSize = 12.sp)
                        }
                    }
                }
                // This green note comes after the benefits and before the payment button, inside
                // the same 14dp-spaced column.
                Row(
                    Modifier.fillMaxWidth().background(SonoColors.ok.copy(alpha = 0.12f), RoundedCornerShape(12.dp)).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.CheckCircle, null, tint = SonoColors.ok)
                    Text("  Escuchar Online sin anuncios, con la pantalla apagada, sigue siendo gratis para todos.", color = SonoColors.text, fontSize = 13.sp)
                }
                // ── Pago ──
                GradientButton(
                    "Quiero Premium por S/ 5",
                    { vm.openAccountPage("ir al pago", vm.account.upgradeUrl(), ctx) { vm.awaitingPayment = true } },
                    Modifier.fillMaxWidth(),
                    Icons.Rounded.WorkspacePremium,
                )
                // This text belongs to the button above. When openAccountPage runs that button's
                // callback, awaitingPayment is set. The user then returns and taps "Ya pagué"
                // below.
                Text(
                    "Pagas con Yape o Plin el monto exacto, escribiendo tu nombre tal como aparece en tu app. " +
                        "Se activa solo en unos minutos; al volver, toca “Ya pagué”.",
                    color = SonoColors.muted,
                    fontSize = 12.sp,
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // The argument true is passed to refreshAccount so the account state is
                    // reloaded after payment. The dialog does not close itself here.
                    TextButton({ vm.refreshAccount(true) }) { Text("Ya pagué") }
                    // This does the same as the close icon and onDismissRequest: it only clears
                    // upgradeOpen.
                    TextButton({ vm.upgradeOpen = false }) { Text("Ahora no") }
                }
            }
        }
    }
}
