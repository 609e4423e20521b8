/*
 * Checks the category and message before sending and returns only the first failing rule's text,
 * so one warning shows at a time.
 */
package com.ixsarix.sonoteca.core.support

/** Validación de UI previa al envío, para no mandar un mensaje que no
 *  cumple las reglas y que el aviso se entienda al instante. */
object SupportRules {
    const val MAX = 4000
    const val MIN = 10

    /** Mensaje listo para la pantalla, o null si se puede enviar. */
    fun validate(category: SupportCategory?, message: String): String? = when {
        category == null -> "Elige el tipo de problema"
        message.trim().length < MIN -> "Cuéntanos un poco más (mínimo $MIN letras)"
        // The maximum is measured on the untrimmed text, so surrounding spaces count toward the
        // limit.
        message.length > MAX -> "El mensaje es muy largo (máximo $MAX letras)"
        else -> null
    }
}
