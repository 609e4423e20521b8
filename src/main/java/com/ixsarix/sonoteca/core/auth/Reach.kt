package com.ixsarix.sonoteca.core.auth

/**
 * Si llegamos al backend, usado para distinguir una conexión caída de un 5xx real.
 */
sealed interface Reach {
    data object Ok : Reach
    data object Offline : Reach
    data object Down : Reach

    companion object {
        fun fromStatus(code: Int): Reach = if (code >= 500) Down else Ok
    }
}
