package com.ixsarix.sonoteca.update

/** Paso en que va la actualización dentro de la app. */
sealed interface UpdateStep {
    data object Idle : UpdateStep
    /** [progress] de 0 a 1, o null si no se sabe el tamaño. */
    data class Downloading(val progress: Float?) : UpdateStep
    data object Verifying : UpdateStep
    data object Installing : UpdateStep
    /** Falta el permiso para instalar apps desconocidas. */
    data object NeedsPermission : UpdateStep
    data class Failed(val message: String) : UpdateStep
}
