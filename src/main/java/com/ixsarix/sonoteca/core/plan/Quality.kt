package com.ixsarix.sonoteca.core.plan

/** Una calidad concreta y lo que la nombra en pantalla. [level] es el número
 *  comparable con el techo del plan (kbps o altura). */
data class Quality(
    val id: String,
    val kind: MediaKind,
    val label: String,
    val detail: String,
    val level: Int,
)
