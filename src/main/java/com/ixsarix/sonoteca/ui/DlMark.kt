package com.ixsarix.sonoteca.ui

/** Marca de descarga de una fila. */
private enum class DlMark { NONE, RUNNING, QUEUED, DONE }
