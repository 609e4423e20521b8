/*
 * Turns an HTTP status code, plus an optional server id and detail text, into exactly one
 * SupportResult case for the screen. fromHttp tests the code in a fixed order, so the first
 * matching branch wins.
 */
package com.ixsarix.sonoteca.core.support

/** Respuesta del servidor, ya traducida a un hecho que la pantalla muestra
 *  sin pensar. Los códigos distintos no se plegan entre sí: cada
 *  fallo tiene un resultado propio. */
sealed interface SupportResult {
    /** Llegó. [id] es la referencia que devolvió el servidor ("" si no vino). */
    data class Sent(val id: String) : SupportResult

    /** 429: demasiados mensajes. Se dice sin tecnicismo. */
    data object RateLimited : SupportResult

    /** 403: el soporte directo no está incluido para este usuario. */
    data class Forbidden(val message: String) : SupportResult

    /** El envío directo no está disponible ahora mismo (404/405/501). */
    data object NotAvailable : SupportResult

    /** Servidor caído (5xx). */
    data class Unreachable(val down: Boolean) : SupportResult

    /** Cualquier otro código, con el mensaje del servidor si lo hubo. */
    data class Error(val message: String) : SupportResult

    companion object {
        /** Traducción código→hecho. Función pura. */
        fun fromHttp(code: Int, id: String?, detail: String?): SupportResult = when {
            // Any 2xx counts as sent, and a missing id becomes the empty string: fromHttp(201,
            // null, null) gives Sent("").
            code in 200..299 -> Sent(id.orEmpty())
            // This check runs before the 5xx branch, so fromHttp(501, …) gives NotAvailable rather
            // than Unreachable.
            code == 404 || code == 405 || code == 501 -> NotAvailable
            code == 403 -> Forbidden(detail ?: "El soporte directo es parte de Premium")
            code == 429 -> RateLimited
            // Every code from 500 up lands here, including those above 599. Codes such as 400, 401
            // or any 1xx and 3xx fall through to Error.
            code >= 500 -> Unreachable(true)
            else -> Error(detail ?: "Error $code")
        }
    }
}
