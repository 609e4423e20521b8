/*
 * Builds the Download screen pieces: the title, the link row with paste and analyze, the offline
 * and bot-check notices, and the screen where the user pastes YouTube session cookies. The link
 * text, the analyzing flag and the blocked flag live in the view model. These composables only
 * read and write those fields, while the caller passes in the download snapshot and the online and
 * cookie flags. Saving cookies clears the blocked flag before going back, so the notice is gone
 * when the Download screen shows again.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsarix.sonoteca.download.DownloadState

/** Título de la pantalla Descargar. */
@Composable
fun DownloadHeader(pad: Dp) {
    Column(Modifier.padding(horizontal = pad, vertical = 14.dp)) {
        Text("Descargar", fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
        Text("Pega un link de YouTube: una canción, un video o una playlist entera.", color = SonoColors.muted, fontSize = 14.sp)
    }
}

/** El link a analizar: campo, pegar y analizar, y los avisos de conexión y de bloqueo. */
@Composable
fun DownloadActions(pad: Dp, vm: AppViewModel, clipboard: ClipboardManager, snap: DownloadState, online: Boolean, hasCookies: Boolean) {
    Column(Modifier.padding(horizontal = pad), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The field is bound to vm.dlUrl: each keystroke writes to the view model, and the new
        // value flows back into the field.
        OutlinedTextField(
            vm.dlUrl, { vm.dlUrl = it }, Modifier.fillMaxWidth(), singleLine = true,
            placeholder = { Text("https://www.youtube.com/…") }, shape = RoundedCornerShape(14.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Pasted text is trimmed. If the clipboard has no text, the link stays as it was.
            OutlineButton("Pegar", { clipboard.getText()?.text?.let { vm.dlUrl = it.trim() } }, icon = Icons.Rounded.ContentPaste)
            // Analyze needs all four conditions: online, a non-blank link, no analysis in flight
            // and no download batch running. For example, with a link while offline the button is
            // disabled and the warning below is shown.
            GradientButton("Analizar", { vm.analyze() }, icon = Icons.Rounded.Search,
                enabled = online && vm.dlUrl.isNotBlank() && !vm.dlAnalyzing && !snap.running)
            if (vm.dlAnalyzing) CircularProgressIndicator(color = SonoColors.accent)
        }
        if (!online) Text("Conéctate a internet para usar esta opción", color = SonoColors.warn, fontSize = 13.sp)
        // The card stays visible while vm.dlBlocked is true; hasCookies only picks between
        // first-time and reconnect wording.
        if (vm.dlBlocked) Column(
            Modifier.fillMaxWidth().background(SonoColors.surface2, RoundedCornerShape(14.dp)).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("YouTube pidió confirmar que no eres un bot", fontWeight = FontWeight.Bold, color = SonoColors.warn)
            Text(
                if (hasCookies) "Vuelve a conectar tu cuenta de YouTube e inténtalo de nuevo."
                else "Conecta tu cuenta de YouTube una vez y vuelve a intentarlo.",
                color = SonoColors.muted, fontSize = 13.sp,
            )
            // Both labels lead to the same connection route.
            OutlineButton(if (hasCookies) "Reconectar" else "Conectar con YouTube", { vm.navigate(Route.YoutubeConnect) })
        }
    }
}

/**
 * Conexión con YouTube: las cookies de tu sesión (formato Netscape, como las exporta el navegador)
 * quedan solo en este dispositivo y el motor de descargas las usa cuando YouTube bloquea.
 */
@Composable
fun YoutubeConnectScreen(vm: AppViewModel, pad: Dp) {
    // The pasted text lives only in this composition and is lost on leaving the screen unless it
    // is saved.
    var cookies by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = pad, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "Volver", { vm.back() })
            Text("Conexión con YouTube", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        }
        Text(
            "Inicia sesión en YouTube en tu navegador, exporta las cookies de youtube.com (archivo cookies.txt) " +
                "y pega aquí su contenido. La sesión queda solo en este dispositivo.",
            color = SonoColors.muted, fontSize = 14.sp,
        )
        OutlinedTextField(cookies, { cookies = it }, Modifier.fillMaxWidth().heightIn(min = 160.dp),
            placeholder = { Text("# Netscape HTTP Cookie File") })
        // The button is enabled only when the text contains "youtube.com". This is a plain
        // substring check on the pasted text.
        GradientButton("Guardar conexión", {
            // The text is trimmed and then given one trailing newline, so the saved text always
            // ends with exactly one line break.
            vm.downloads.saveCookies(cookies.trim() + "\n")
            // Clearing the flag hides the blocked notice, so the user can retry analyzing right
            // away.
            vm.dlBlocked = false
            vm.toast("YouTube conectado")
            vm.back()
        }, enabled = cookies.contains("youtube.com"))
    }
}
