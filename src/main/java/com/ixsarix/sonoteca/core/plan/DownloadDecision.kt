package com.ixsarix.sonoteca.core.plan

/** Resultado de autorizar una descarga según el plan. */
sealed interface DownloadDecision {
    /** Descarga permitida (con la calidad efectiva). */
    data class Allowed(val quality: Quality) : DownloadDecision

    /** Descarga bloqueada por el plan (con la calidad efectiva). */
    data class Locked(val quality: Quality) : DownloadDecision
}
