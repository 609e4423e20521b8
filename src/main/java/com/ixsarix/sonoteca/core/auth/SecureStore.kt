package com.ixsarix.sonoteca.core.auth

/**
 * Almacenamiento seguro clave/valor, de acceso síncrono.
 */
interface SecureStore {
    fun get(key: String): String?
    fun put(key: String, value: String?)
}
