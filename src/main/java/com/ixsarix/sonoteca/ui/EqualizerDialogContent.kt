/*
 * Renders the equalizer dialog body: notices, preset pills, one slider per frequency band and a
 * bass slider. All state lives in MutableState objects owned by the caller, which this code reads
 * and writes. A preset click sets every level and the bass at once and pushes them to
 * vm.engine.setEq right away. Slider drags only update state, and the engine is called when the
 * drag ends. Band levels are integers in hundredths of a decibel, bounded by range.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast

@Composable
internal fun EqualizerDialogContent(
    allowed: Boolean,
    bands: List<Int>,
    vm: AppViewModel,
    range: IntRange,
    preset: MutableState<String?>,
    levels: MutableState<List<Int>>,
    bass: MutableIntState,
    enabled: MutableState<Boolean>,
) {
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (!allowed) {
            Text(
                "Ajusta el sonido a tu gusto y dale más fuerza a los bajos. Disponible con Premium por S/ 5 al mes.",
                color = SonoColors.muted, fontSize = 14.sp,
            )
        }
        if (bands.isEmpty()) {
            Text(
                "Reproduce una canción para usar el ecualizador.",
                color = SonoColors.muted, fontSize = 14.sp,
            )
        }

        Row(Modifier.fillMaxWidth().horizontalScrollCompat(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (p in presets) {
                FilterPill(p.name, preset.value == p.name, onClick = {
                    guardPremiumEffect(allowed, vm) {
                        preset.value = p.name
                        // Each band's frequency is passed to the preset's gain curve and scaled to
                        // hundredths of a dB, then clamped. For example, 2.5 dB becomes 250 and is
                        // kept within range.
                        levels.value = bands.map { f ->
                            ((p.gainDb(f.toDouble()) * 100).toInt()).coerceIn(range.first, range.last)
                        }
                        bass.intValue = p.bass
                        // Turns the equalizer on and sends bass and levels together, so the engine
                        // matches the chosen preset.
                        enabled.value = true; vm.engine.setEq(true, bassStrength = bass.intValue, levels = levels.value)
                    }
                })
            }
        }

        for ((i, f) in bands.withIndex()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(formatHz(f), modifier = Modifier.width(64.dp), color = SonoColors.muted, fontSize = 12.sp)
                // Treats a band with no stored level as 0, since levels may be shorter than bands.
                val current = levels.value.getOrNull(i) ?: 0
                // Maps the level to a 0..1 slider position, and coerceAtLeast(1) prevents division
                // by zero on a one-value range. With range -1500..1500 and current 300, frac is
                // 1800/3000 = 0.6.
                val frac = (current - range.first).toFloat() / (range.last - range.first).coerceAtLeast(1)
                ThinSlider(
                    value = frac,
                    onValueChange = { p ->
                        guardPremiumEffect(allowed, vm) {
                            // Reverses the mapping, and toInt truncates toward zero. With range
                            // -1500..1500, p = 0.6 gives 300.
                            val nv = (range.first + p * (range.last - range.first)).toInt()
                            // Copies the list and pads it with zeros until index i exists, so a
                            // short list never throws.
                            levels.value = levels.value.toMutableList().also { while (it.size <= i) it.add(0); it[i] = nv }
                            // A manual edit clears the preset, so no pill stays highlighted.
                            preset.value = null
                        }
                    },
                    modifier = Modifier.weight(1f),
                    onValueChangeFinished = {
                        if (allowed) {
                            // Pushes the levels once per drag, when it ends, rather than on every
                            // move.
                            vm.engine.setEq(true, levels = levels.value)
                            enabled.value = true
                        }
                    },
                )
                // Integer division truncates, so 350 shows "+3 dB" and -150 shows "-1 dB".
                Text(
                    "${if (current > 0) "+" else ""}${current / 100} dB",
                    modifier = Modifier.width(52.dp).padding(start = 6.dp),
                    color = SonoColors.muted, fontSize = 12.sp,
                )
            }
        }

        Text("Refuerzo de bajos", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
        // Bass is stored as 0..1000 and shown as 0..1. For example, 250 is drawn at 0.25.
        ThinSlider(
            value = bass.intValue / 1000f,
            onValueChange = { p -> guardPremiumEffect(allowed, vm) { bass.intValue = (p * 1000).toInt(); preset.value = null } },
            modifier = Modifier.fillMaxWidth(),
            onValueChangeFinished = {
                if (allowed) {
                    vm.engine.setEq(true, bassStrength = bass.intValue)
                    enabled.value = true
                }
            },
        )
    }
}
