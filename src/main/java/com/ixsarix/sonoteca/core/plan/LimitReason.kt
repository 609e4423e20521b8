package com.ixsarix.sonoteca.core.plan

/** Causa por la que la cuota del plan limitó una descarga. */
enum class LimitReason {
    /** El tamaño de playlist excede el máximo del plan. */
    PLAYLIST,

    /** Se agotó el tope diario de descargas del plan. */
    DAILY,
}
