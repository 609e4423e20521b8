/*
 * Provides player extras: equalizer presets, a label for the sleep timer and the sleep timer
 * dialog. Each preset pairs a name with a lambda that maps a frequency f to a gain, plus an
 * integer. The dialog collects the engine state flow to show and mark the active timer. It writes
 * every change only through vm.setSleepTimer, and closes only through vm.setSleepOpen(false).
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.HighQuality
import androidx.compose.material.icons.rounded.PlaylistPlay
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixsarix.sonoteca.player.SleepTimer

/**
 * Each `when` returns its first matching branch, so order sets the result. For Bajos, f=100 gives
 * 6.0, f=300 gives 3.0 and f=1000 gives 0.0. For Rock, f=200 fails `< 200.0` and falls outside
 * 400..1500, so it gets 3.0.
 */
val presets = listOf(
    EqPreset("Normal", { 0.0 }, 0),
    EqPreset("Bajos", { f -> when { f < 150.0 -> 6.0; f < 400.0 -> 3.0; else -> 0.0 } }, 600),
    EqPreset("Salsa y cumbia", { f -> when { f < 200.0 -> 3.0; f in 2000.0..6000.0 -> 3.0; else -> 1.0 } }, 300),
    EqPreset("Reggaetón", { f -> when { f < 150.0 -> 7.0; f < 600.0 -> 2.0; f > 8000.0 -> 3.0; else -> 0.0 } }, 700),
    EqPreset("Pop", { f -> when { f < 150.0 -> 2.0; f in 800.0..4000.0 -> 3.0; else -> 1.0 } }, 200),
    EqPreset("Rock", { f -> when { f < 200.0 -> 4.0; f in 400.0..1500.0 -> -1.0; else -> 3.0 } }, 300),
    EqPreset("Voces", { f -> when { f < 200.0 -> -2.0; f in 1000.0..4000.0 -> 4.0; else -> 0.0 } }, 0),
)

private val benefits = listOf(
    Benefit(Icons.Rounded.Download, "Descargas ilimitadas", "Gratis: 5 por día"),
    Benefit(Icons.Rounded.PlaylistPlay, "Playlists completas de un toque", "Gratis: hasta 5 canciones por playlist"),
    Benefit(Icons.Rounded.HighQuality, "Música en 320 kbps y videos hasta 4K", "Gratis: 128 kbps y 720p"),
    Benefit(Icons.Rounded.Equalizer, "Ecualizador y refuerzo de bajos", "Solo Premium"),
    Benefit(Icons.Rounded.SupportAgent, "Ayuda y soporte directo", "Te respondemos a tu correo"),
    Benefit(Icons.Rounded.Favorite, "Apoyas a un proyecto peruano", "Sonoteca sigue creciendo gracias a ti"),
)

/** Texto del temporizador activo; null si no hay ninguno */
fun sleepLabel(t: SleepTimer?): String? = when (t) {
    null -> null
    SleepTimer.EndOfSong -> "Se detiene al terminar esta canción"
    // For At, the remaining milliseconds are divided by 60000 with integer division, floored at
    // zero and then raised by one. 90_000 ms left shows 2 min, and a deadline already passed shows
    // 1 min, never 0.
    SleepTimer.EndOfQueue -> "Se detiene al terminar la lista"
    is SleepTimer.At -> "Se detiene en ${((t.epochMs - System.currentTimeMillis()) / 60000).coerceAtLeast(0) + 1} min"
}

/**
 * sleepLabel reads the clock only during composition, so the minutes text changes only when this
 * dialog recomposes.
 */
@Composable
fun SleepTimerDialog(vm: AppViewModel) {
    // Lee el estado para mostrar qué opción está activa
    val state by vm.engine.state.collectAsState()
    // Every option goes through this helper, and passing null clears the timer.
    fun set(t: SleepTimer?) {
        vm.setSleepTimer(t)
    }
    // Picking an option does not close the dialog. Only dismissing it or tapping Cerrar calls
    // setSleepOpen(false).
    AlertDialog(
        onDismissRequest = { vm.setSleepOpen(false) },
        confirmButton = { TextButton(onClick = { vm.setSleepOpen(false) }) { Text("Cerrar") } },
        icon = { Icon(Icons.Rounded.Bedtime, null, tint = SonoColors.accent, modifier = Modifier.size(24.dp)) },
        title = { Text("Temporizador de sueño", fontWeight = FontWeight.Bold, color = Color.White) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Aviso de qué hay activado
                sleepLabel(state.sleep)?.let { Text(it, color = SonoColors.accent2Text, modifier = Modifier.padding(bottom = 8.dp)) }
                // Each click turns the minutes into an absolute deadline from the current time,
                // for example 15 gives now + 900_000 ms. The Long literal keeps the product in
                // Long. These options never show as selected, because At holds a timestamp rather
                // than the chosen minutes.
                val options = listOf(15, 30, 45, 60, 90)
                options.forEach { min ->
                    SheetOption("En $min minutos", onClick = {
                        set(SleepTimer.At(System.currentTimeMillis() + min * 60_000L))
                    })
                }
                // EndOfSong and EndOfQueue are compared with ==, so this option is marked only
                // when the state holds that exact value.
                SheetOption("Al terminar esta canción", selected = state.sleep == SleepTimer.EndOfSong, onClick = {
                    set(SleepTimer.EndOfSong)
                })
                SheetOption("Al terminar la lista", selected = state.sleep == SleepTimer.EndOfQueue, onClick = {
                    set(SleepTimer.EndOfQueue)
                })
                // The off option is shown only while some timer is set, and it sets the timer to
                // null.
                if (state.sleep != null) {
                    SheetOption("Apagar temporizador", destructive = true, onClick = {
                        set(null)
                    })
                }
            }
        },
        containerColor = SonoColors.surface2,
    )
}
