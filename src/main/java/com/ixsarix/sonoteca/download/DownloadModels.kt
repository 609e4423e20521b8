package com.ixsarix.sonoteca.download

import com.ixsarix.sonoteca.core.plan.LimitReason
import com.ixsarix.sonoteca.core.plan.Quality

/** Un elemento a descargar: el id de YouTube y su página. */
data class DlEntry(val id: String, val url: String, val title: String, val channel: String, val durationSec: Int, val thumb: String)

/** Lo que trae un link: el título de la playlist (null si es un solo video) y sus elementos. */
data class Analysis(val title: String?, val entries: List<DlEntry>)

sealed interface AnalyzeResult {
    data class Ok(val analysis: Analysis) : AnalyzeResult
    /** YouTube pidió verificar (hace falta conectar la cuenta de YouTube). */
    data object Blocked : AnalyzeResult
    data class Error(val message: String) : AnalyzeResult
}

sealed interface StartResult {
    /** La calidad pedida es de Premium. */
    data class Locked(val quality: Quality) : StartResult
    /** No entra nada hoy. */
    data class Limited(val reason: LimitReason) : StartResult
    /** [queued] en cola, [skipped] ya descargados; [cut] si el plan recortó la lista. */
    data class Started(val queued: Int, val skipped: Int, val cut: LimitReason?, val remainingToday: Int?) : StartResult
}

enum class ItemStatus { QUEUED, DOWNLOADING, CONVERTING, DONE, SKIP, ERROR, CANCELLED }

/** Estado de un elemento; [error] "BLOQUEADO" = YouTube bloqueó la conexión. */
data class ItemState(val status: ItemStatus, val progress: Float = 0f, val error: String? = null)

/**
 * Estado de las descargas, por id de YouTube. [summary] resume la última tanda al terminar
 * (contiene "error" si algo falló); [blocked] = YouTube pidió verificar.
 */
data class DownloadState(
    val running: Boolean = false,
    val items: Map<String, ItemState> = emptyMap(),
    val summary: String? = null,
    val blocked: Boolean = false,
)
