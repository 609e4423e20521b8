/*
 * Holds a serializable snapshot of app version, platform, download engine, YouTube connection,
 * plan and recent errors, and text() renders it as readable lines.
 */
package com.ixsarix.sonoteca.core.support

import kotlinx.serialization.Serializable

@Serializable
data class Diagnostics(
    val app_version: String,
    val platform: String = "android",
    val os: String,
    val ytdlp: String,
    val youtube_conectado: Boolean,
    val plan: String,
    val premium: Boolean,
    val errores_recientes: List<RecentError>,
) {
    /** Formato legible del diagnóstico, una línea por dato. */
    fun text(): String = buildString {
        appendLine("Sonoteca $app_version · $os")
        appendLine("Motor de descargas (yt-dlp) $ytdlp")
        appendLine("YouTube conectado: ${if (youtube_conectado) "sí" else "no"} · Plan: $plan")
        // With no errors the closing sentence is appended without a newline; otherwise each error
        // line ends in one, which trimEnd then strips from the last.
        if (errores_recientes.isEmpty()) append("Sin errores recientes.")
        else {
            appendLine("Errores recientes:")
            for (e in errores_recientes) appendLine("  ${e.at} [${e.where}] ${e.message}")
        }
    }.trimEnd()
}
