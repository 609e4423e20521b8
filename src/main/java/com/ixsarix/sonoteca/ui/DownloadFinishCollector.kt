/*
 * Watches download state and acts only when it goes from running to stopped, using
 * wasRunning as memory between emissions. On that edge, a download started from online gets a
 * toast, and fromOnline is reset either way.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.download.DownloadState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Al terminar una descarga iniciada desde lo en línea, avisa si falló o qué se
 * guardó en la biblioteca.
 */
internal class DownloadFinishCollector(
    private val model: AppViewModel,
) : FlowCollector<DownloadState> {
    private var wasRunning = false

    override suspend fun emit(value: DownloadState) {
        // A false arriving while wasRunning is already false does nothing, so each run triggers
        // this once.
        if (wasRunning && !value.running) {
            if (model.fromOnline) {
                value.summary?.let { txt ->
                    val cause = model.downloads.lastError
                    model.toast(
                        if ("error" in txt && cause != null)
                            "No se pudo descargar: $cause"
                        else "Guardado en tu biblioteca · $txt",
                    )
                }
            }
            model.fromOnline = false
        }
        // Stored after the check, so the next emission is compared against this one.
        wasRunning = value.running
    }
}
