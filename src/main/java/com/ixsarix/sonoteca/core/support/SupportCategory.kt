/*
 * Fixed set of support report categories, each pairing a stored id with a display label.
 */
package com.ixsarix.sonoteca.core.support

/** Categoría de un report de soporte. */
enum class SupportCategory(val id: String, val label: String) {
    DESCARGAS("descargas", "Descargas"),
    REPRODUCCION("reproduccion", "Reproducción"),
    CUENTA("cuenta", "Cuenta o pago"),
    OTRO("otro", "Otro"),
    ;
}
