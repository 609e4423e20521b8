package com.ixsarix.sonoteca.ui

/** Clase de ancho de pantalla. */
enum class Layout { COMPACT, MEDIUM, EXPANDED }
