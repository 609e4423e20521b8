/*
 * Builds the support tab as one scrolling list: quick-fix tips, an optional feedback banner from
 * the view model, and then either a report form or a Premium pitch, depending on the account
 * entitlement. Tips and the pitch only forward taps to AppViewModel actions. The report form keeps
 * its own draft state, checks it with SupportRules.validate before calling vm.sendSupport, and can
 * open a dialog that previews the vm.diagnostics() text. The form reads vm.supportSending to
 * change the button label and disable it while a send is in progress. Every block shares
 * SupportCard for its background, padding and spacing.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsarix.sonoteca.core.support.SupportCategory
import com.ixsarix.sonoteca.core.support.SupportRules

@Composable
fun SupportScreen(vm: AppViewModel, hPad: Dp) {
    // Collected as Compose state, so a change in entitlement recomposes the third item and swaps
    // between the form and the pitch without leaving the screen.
    val entitlement by vm.account.entitlement.collectAsState()
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = hPad, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { Tips(vm) }
        item {
            // This item is always present in the list but draws nothing while supportFeedback is
            // null; the banner appears as soon as the view model sets a message.
            vm.supportFeedback?.let { feedback ->
                SupportCard {
                    Text(feedback, fontWeight = FontWeight.SemiBold, color = SonoColors.accentText)
                }
            }
        }
        item {
            // Direct reports are a Premium feature; everyone else sees the upgrade pitch.
            if (entitlement.isPremium) ReportForm(vm) else PremiumSupportPitch(vm)
        }
    }
}

@Composable
private fun Tips(vm: AppViewModel) {
    SupportCard {
        Text("Soluciones rápidas", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Tip("Las descargas fallan", "Actualiza el motor de descargas: YouTube cambia seguido.",
            "Actualizar motor de descargas", Icons.Rounded.Refresh) { vm.updateDownloadEngine() }
        Tip("YouTube está bloqueando", "Conéctate una vez con YouTube desde la app.", "Conectar con YouTube", Icons.Rounded.Link)
        { vm.navigate(Route.YoutubeConnect) }
        Tip("No aparece tu música", "Revisa la carpeta Sonoteca para agregar lo que copiaste.",
            "Revisar carpeta", Icons.Rounded.Folder) { vm.sync(true) }
    }
}

/**
 * Stacks a bold title, a muted body and an outline button; only the button is clickable, and the
 * tap goes straight to onClick.
 */
@Composable
private fun Tip(title: String, body: String, action: String, icon: ImageVector, onClick: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, fontWeight = FontWeight.SemiBold)
        Text(body, fontSize = 13.sp, color = SonoColors.muted)
        OutlineButton(action, icon = icon, onClick = onClick)
    }
}

@Composable
private fun PremiumSupportPitch(vm: AppViewModel) {
    SupportCard {
        Text("El soporte directo es parte de Premium", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("Con Premium nos escribes desde aquí y te respondemos a tu correo. Por S/ 5 al mes.",
            color = SonoColors.muted, fontSize = 14.sp)
        GradientButton("Ver Premium",
            onClick = { vm.showUpgrade(reason = "Ayuda y soporte directo con Premium") },
            icon = Icons.Rounded.WorkspacePremium)
    }
}

@Composable
private fun ReportForm(vm: AppViewModel) {
    // The category, message and diagnostics choice use rememberSaveable, so a draft survives
    // configuration changes. The preview flag and validation error use plain remember and reset
    // when the state is recreated. Diagnostics start checked.
    var category by rememberSaveable { mutableStateOf<SupportCategory?>(null) }
    var message by rememberSaveable { mutableStateOf("") }
    var includeDiagnostics by rememberSaveable { mutableStateOf(true) }
    var showPreview by remember { mutableStateOf(false) }
    var validationError by remember { mutableStateOf<String?>(null) }
    SupportCard {
        Text("Reportar un problema", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("Tipo de problema", color = SonoColors.muted, fontSize = 13.sp)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Categories are split across two rows in enum declaration order: the first two
            // entries go on the first row and every remaining entry on the second, so adding
            // entries widens only the second row.
            SupportCategory.entries.take(2).forEach { item ->
                FilterPill(item.label, category == item) { category = item }
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SupportCategory.entries.drop(2).forEach { item ->
                FilterPill(item.label, category == item) { category = item }
            }
        }

        // Any edit that would push the text past 4000 characters is dropped whole rather than cut
        // short. For example, pasting 5 characters into a 3998-character message leaves it at
        // 3998. The counter below reads the same length.
        OutlinedTextField(message, { if (it.length <= 4000) message = it },
            Modifier.fillMaxWidth().heightIn(min = 140.dp),
            label = { Text("¿Qué pasó?") },
            placeholder = { Text("Ej: la descarga se queda en el 80% y no avanza…") },
            supportingText = {
                Text("${message.length}/4000", fontSize = 10.sp)
            },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = SonoColors.text,
                unfocusedTextColor = SonoColors.text,
                focusedContainerColor = SonoColors.surface2,
                unfocusedContainerColor = SonoColors.surface2,
                focusedBorderColor = SonoColors.accent,
                unfocusedBorderColor = SonoColors.line,
                focusedLabelColor = SonoColors.accentText,
                unfocusedLabelColor = SonoColors.muted,
            ),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checked value is passed to sendSupport as includeDiagnostics and decides whether
            // technical information is attached to the report.
            Checkbox(includeDiagnostics, { includeDiagnostics = it }, colors = CheckboxDefaults.colors(
                checkedColor = SonoColors.accent,
                checkmarkColor = SonoColors.onAccent,
            ))
            Column(Modifier.weight(1f)) {
                Text("Adjuntar información técnica", fontWeight = FontWeight.SemiBold)
                Text("Versión de la app y errores recientes", color = SonoColors.muted, fontSize = 12.sp)
            }
        }
        // Only opens the preview dialog; it does not change the checkbox or the draft.
        Text(
            "Ver lo que se adjunta",
            fontWeight = FontWeight.SemiBold,
            color = SonoColors.accentText,
            modifier = Modifier
                .sonoClickable(RoundedCornerShape(8.dp)) { showPreview = true }
                .padding(vertical = 4.dp),
        )
        // The error is replaced on every send press, so a passing validation clears it; editing
        // the fields alone leaves the old message showing.
        validationError?.let {
            Text(it, Modifier.fillMaxWidth().background(SonoColors.errBg, RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp), color = Color.White, fontWeight = FontWeight.SemiBold)
        }
        // On a press, the message from validate is stored (null clears it), and sendSupport runs
        // only when there is no error. The category!! depends on validate always returning an
        // error while category is null. The trailing callback clears the message and category but
        // keeps the diagnostics checkbox as it was.
        GradientButton(
            if (vm.supportSending) "Enviando…" else "Enviar reporte",
            onClick = {
                val error = SupportRules.validate(category, message)
                validationError = error
                if (error == null) vm.sendSupport(category!!, message, includeDiagnostics) {
                    message = ""; category = null
                }
            },
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.AutoMirrored.Rounded.Send,
            enabled = !vm.supportSending,
        )
    }
    // The dialog sits outside the card but shares the form's state. Both dismissing it and the
    // confirm button just lower showPreview.
    if (showPreview) AlertDialog(
        onDismissRequest = { showPreview = false },
        confirmButton = { TextButton({ showPreview = false }) { Text("Entendido") } },
        title = { Text("Lo que se adjunta", fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("Sin rutas ni datos personales. Solo esto:", color = SonoColors.muted,
                    fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
                // The preview calls vm.diagnostics() while the dialog is composed, so it shows the
                // current diagnostics text rather than a copy taken when the report is sent.
                Text(vm.diagnostics().text(), fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
        },
        containerColor = SonoColors.surface2,
    )
}

/**
 * Shared container for every block on this screen: full width, rounded 16.dp surface, 18.dp inner
 * padding and 10.dp between children; callers fill it through the ColumnScope lambda.
 */
@Composable
private fun SupportCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(SonoColors.surface, RoundedCornerShape(16.dp)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}
