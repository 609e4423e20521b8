package com.ixsarix.sonoteca.data

/** Cuántos archivos se agregaron / quitaron. */
data class SyncResult(val added: Int, val removed: Int)
