package com.ixsarix.sonoteca.core.auth

/** Resultado de consultar actualizaciones: hay una disponible, está al día, o falló (con la causa,
 *  para distinguir "hay que actualizar" de "no pudimos contactar"). */
sealed interface VersionCheck {
    data class Available(val info: UpdateInfo) : VersionCheck
    data object UpToDate : VersionCheck
    data class Failed(val reach: Reach) : VersionCheck
}
