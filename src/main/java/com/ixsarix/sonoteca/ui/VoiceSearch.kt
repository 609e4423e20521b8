/*
 * Voice search for a song list: a mic button checks or requests the RECORD_AUDIO permission, then
 * opens a dialog that drives one platform SpeechRecognizer and hands the recognised phrase to the
 * caller. Recognizer callbacks update the dialog's Compose state (phase, transcript, hint,
 * loudness), and that state drives both the UI and a silence watchdog. Control ends in one of two
 * ways. Either finish() passes the trimmed text to onSearch, which closes the dialog, or the user
 * dismisses the dialog. In both cases the DisposableEffect cancels and destroys the recognizer.
 * Partial results keep refreshing lastChange, which the watchdog compares against to decide when
 * to stop listening.
 */
package com.ixsarix.sonoteca.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

/**
 * Passed as both the complete and possibly-complete silence lengths on every recognition intent,
 * so the platform waits 1.5 s after speech stops before finalizing.
 */
private const val SILENCE_MS = 1_500L

/** True when the device can do speech-to-text. */
@Composable
fun rememberVoiceAvailable(): Boolean {
    val context = LocalContext.current
    // Computed once per composition site and cached, so the availability answer does not change
    // while this caller stays composed.
    return remember { SpeechRecognizer.isRecognitionAvailable(context) }
}

/**
 * Search-field button: asks for the RECORD_AUDIO permission if needed, then opens
 * the listening dialog. [onText] receives the recognised phrase to be searched.
 */
@Composable
fun VoiceSearchButton(onText: String.() -> Unit) {
    val context = LocalContext.current
    var open by remember { mutableStateOf(false) }
    // The result callback opens the dialog only when permission is granted. A denial shows a long
    // toast, and the dialog stays closed.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) open = true
        else Toast.makeText(context, "Para buscar con la voz, permite el micrófono", Toast.LENGTH_LONG).show()
    }
    // The permission is checked on every tap rather than cached, so a grant or revoke made in
    // system settings is picked up on the next press.
    SIconButton(Icons.Rounded.Mic, "Buscar con la voz", size = 40.dp, tint = SonoColors.text, onClick = {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) open = true else permission.launch(Manifest.permission.RECORD_AUDIO)
    })
    // The dialog lives only while open is true. Setting it false removes the dialog from
    // composition, which triggers its onDispose teardown of the recognizer.
    if (open) {
        VoiceSearchDialog(
            onDismiss = { open = false },
            onSearch = {
                open = false
                onText()
            },
        )
    }
}

/**
 * STARTING is set before each start request, LISTENING comes from the ready or speech-begin
 * callbacks, THINKING from end of speech, and IDLE after a failure or an empty result.
 */
private enum class Listen { STARTING, LISTENING, THINKING, IDLE }

@Composable
private fun VoiceSearchDialog(onDismiss: () -> Unit, onSearch: String.() -> Unit) {
    val context = LocalContext.current
    // The transcript shown in the dialog, replaced by each new partial result and by the final
    // result, and cleared when the mic is tapped to listen again.
    var text by remember { mutableStateOf("") }
    var listen by remember { mutableStateOf(Listen.STARTING) }
    var hint by remember { mutableStateOf<String?>(null) }
    var level by remember { mutableFloatStateOf(0f) }
    // Time of the last new partial (or of the last start); the watchdog measures silence from
    // here.
    var lastChange by remember { mutableStateOf(System.currentTimeMillis()) }
    // Latches true on the first successful finish, so later results or errors cannot search a
    // second time.
    var searched by remember { mutableStateOf(false) }

    // One recognizer for the dialog's lifetime; torn down when the dialog leaves
    // composition (search, dismiss or back).
    val recognizer = remember { SpeechRecognizer.createSpeechRecognizer(context) }

    fun finish() {
        // Guards against double delivery, since onResults, onError, the watchdog's stop and the
        // Search button can all reach finish().
        if (searched) return
        val phrase = text.trim()
        // With blank text nothing happens, so tapping Search before anything is heard is a no-op
        // and listening continues.
        if (phrase.isEmpty()) return
        searched = true
        // Cancels first so the recognizer sends no further callbacks while onSearch tears the
        // dialog down.
        runCatching { recognizer.cancel() }
        onSearch(phrase)
    }

    fun startListening() {
        hint = null
        listen = Listen.STARTING
        // Resets the silence clock so the watchdog measures from this attempt, not from a previous
        // one.
        lastChange = System.currentTimeMillis()
        // Asks for a single free-form transcription with partial results enabled, so
        // onPartialResults can fill the text live.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-PE")
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            // How long to wait once speech stops before finalizing.
            .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, SILENCE_MS)
            .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, SILENCE_MS)
        runCatching {
            // Cancelling first clears any session still running, so a retry from the mic button
            // starts fresh instead of colliding with the old one.
            recognizer.cancel()
            recognizer.startListening(intent)
        }.onFailure {
            // A thrown start leaves the dialog idle with a hint, and the mic button then offers
            // another attempt.
            listen = Listen.IDLE
            hint = "No se pudo usar el micrófono"
        }
    }

    // Keyed on Unit, so the listener is installed and the first session starts exactly once per
    // dialog; the listener must be set before startListening() so no early callback is missed.
    DisposableEffect(Unit) {
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) { listen = Listen.LISTENING }
            override fun onBeginningOfSpeech() { listen = Listen.LISTENING }
            override fun onRmsChanged(rmsdB: Float) {
                // Map roughly -2..10 dB onto 0..1 for a subtle mic bloom.
                level = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
            }
            override fun onEndOfSpeech() {
                // Finalizing now; leaving LISTENING also stops the silence timer below.
                listen = Listen.THINKING
                level = 0f
            }
            override fun onPartialResults(partialResults: Bundle?) {
                // Only the first hypothesis is used; a null bundle or an empty list becomes an
                // empty string.
                val partial = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull().orEmpty()
                // Only touch `text` when there's something new to take over.
                // Bumping lastChange re-arms the silence timer so words a bit
                // apart keep collecting instead of finishing early.
                if (partial.isNotBlank() && partial != text) {
                    text = partial
                    lastChange = System.currentTimeMillis()
                }
            }
            override fun onResults(results: Bundle?) {
                val spoken = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull().orEmpty()
                // A blank final result does not erase partial text already collected, so what was
                // heard live can still be searched.
                if (spoken.isNotBlank()) text = spoken
                level = 0f
                if (text.isNotBlank()) finish()
                else {
                    // Reached only when neither partials nor the final result produced words; the
                    // hint replaces the placeholder in the transcript area.
                    listen = Listen.IDLE
                    hint = "No te escuché. Toca el micrófono y di la canción."
                }
            }
            override fun onError(error: Int) {
                level = 0f
                // After a search has started, later errors (such as the one cancel may cause)
                // change nothing but the halo level.
                if (searched) return
                // When words were already heard, any error except a missing permission is treated
                // as the end of speech, and the partial text is searched.
                if (text.isNotBlank() && error != SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                    finish()
                    return
                }
                listen = Listen.IDLE
                // Maps platform error codes to a user hint; codes not listed fall through to the
                // generic retry message.
                hint = when (error) {
                    SpeechRecognizer.ERROR_NETWORK,
                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Sin internet para entender la voz. Inténtalo otra vez."
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                    SpeechRecognizer.ERROR_NO_MATCH -> "No te escuché. Toca el micrófono y di la canción."
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "El micrófono está ocupado. Inténtalo otra vez."
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Falta el permiso del micrófono."
                    else -> "No se pudo escuchar. Toca el micrófono para intentar otra vez."
                }
            }
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        startListening()
        // runCatching keeps teardown going even if cancel throws, though in that case destroy is
        // skipped.
        onDispose { runCatching { recognizer.cancel(); recognizer.destroy() } }
    }

    // Safety net: each partial re-arms a 2.5s window (above, where lastChange
    // bumps); once it lapses with no new words, stop listening so the
    // recognizer delivers what it has transcribed.
    LaunchedEffect(text, listen) {
        // Watches only while in LISTENING with some text. The effect restarts whenever text or
        // listen changes, so each new partial starts a fresh wait loop.
        if (text.isBlank() || listen != Listen.LISTENING) return@LaunchedEffect
        while (true) {
            // searched is read from state on every pass, so the loop exits once a search has
            // begun.
            if (searched) return@LaunchedEffect
            delay(250)
            // The check runs every 250 ms, so the stop fires roughly 2.5 to 2.75 s after the last
            // new partial; stopListening makes the recognizer deliver onResults with what it has.
            if (System.currentTimeMillis() - lastChange > 2_500) {
                runCatching { recognizer.stopListening() }
                return@LaunchedEffect
            }
        }
    }

    // Pulses the halo between 1.0 and 1.12 scale over 700 ms each way, reversing indefinitely.
    val breath by rememberInfiniteTransition(label = "voz").animateFloat(
        initialValue = 1f, targetValue = 1.12f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "respira",
    )
    // STARTING counts as listening, so the halo, gradient and stop behaviour appear as soon as a
    // session is requested.
    val listening = listen == Listen.LISTENING || listen == Listen.STARTING

    // Dismissal by back press or outside tap only calls onDismiss; the caller must then stop
    // composing the dialog for the recognizer to be released.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .padding(20.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(SonoColors.surface)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    when (listen) {
                        Listen.STARTING -> "Preparando…"
                        Listen.LISTENING -> "Te escucho…"
                        Listen.THINKING -> "Buscando…"
                        Listen.IDLE -> "Búsqueda por voz"
                    },
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp,
                    modifier = Modifier.weight(1f),
                )
                SIconButton(Icons.Rounded.Close, "Cerrar", size = 40.dp, tint = SonoColors.muted, onClick = onDismiss)
            }

            Text(
                text = text.ifBlank { hint ?: "Di el nombre de la canción o del artista" },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 96.dp)
                    .padding(vertical = 20.dp),
                color = if (text.isBlank()) SonoColors.muted else SonoColors.text,
                fontSize = if (text.isBlank()) 16.sp else 26.sp,
                fontWeight = if (text.isBlank()) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 32.sp,
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(28.dp),
            ) {
                // Mic = start/stop. While listening, stop so the recognizer
                // delivers what it heard; while idle, listen again.
                Box(Modifier.size(104.dp), contentAlignment = Alignment.Center) {
                    if (listening) {
                        Box(
                            Modifier
                                .size(104.dp)
                                .scale(breath + level * 0.25f)
                                .clip(CircleShape)
                                .background(SonoColors.accent.copy(alpha = 0.22f)),
                        )
                    }
                    Box(
                        Modifier
                            .size(80.dp)
                            .clip(CircleShape)
                            .background(if (listening) SonoColors.grad else SolidColor(SonoColors.surface2))
                            .sonoClickable(CircleShape) {
                                // While listening, a tap stops the session so the final result
                                // arrives; while idle, it clears the old transcript and starts a
                                // new session.
                                if (listening) runCatching { recognizer.stopListening() }
                                else {
                                    text = ""
                                    startListening()
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Rounded.Mic,
                            if (listening) "Dejar de escuchar" else "Escuchar otra vez",
                            Modifier.size(40.dp),
                            if (listening) SonoColors.onAccent else SonoColors.text,
                        )
                    }
                }
                // Explicit "done — search this" once something has been heard.
                Box(
                    Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(SonoColors.surface2)
                        .sonoClickable(CircleShape) { finish() },
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon dims while the text is blank, matching finish() ignoring the tap in
                    // that state.
                    Icon(
                        Icons.Rounded.Search,
                        "Buscar ahora",
                        Modifier.size(30.dp),
                        if (text.isBlank()) SonoColors.dim else SonoColors.text,
                    )
                }
            }

            // Describes the watchdog's automatic search while listening, and the mic-to-retry
            // behaviour when idle.
            Text(
                if (listening) "Cuando dejes de hablar, busco solo" else "Toca el micrófono para hablar",
                color = SonoColors.muted,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 14.dp),
            )
        }
    }
}
