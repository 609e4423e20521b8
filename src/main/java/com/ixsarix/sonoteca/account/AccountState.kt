/*
 * Three states an account screen can show: loading, signed out with an optional message, or signed
 * in.
 */
package com.ixsarix.sonoteca.account

/** Estado de la cuenta en pantalla. */
sealed interface AccountState {
    /** Cargando el estado de la cuenta. */
    data object Loading : AccountState

    /** No hay cuenta iniciada. */
    data class SignedOut(val message: String? = null) : AccountState

    data object SignedIn : AccountState
}
