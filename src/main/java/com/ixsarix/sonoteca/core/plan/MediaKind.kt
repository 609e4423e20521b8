/*
 * Selects which quality list and default a download uses.
 */
package com.ixsarix.sonoteca.core.plan

/** Tipo de medio de una descarga. */
enum class MediaKind {
    AUDIO,
    VIDEO,
}
