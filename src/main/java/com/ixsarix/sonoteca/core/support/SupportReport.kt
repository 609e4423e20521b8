/*
 * Holds a user's support report and converts it to and from JSON; decoding never throws and
 * returns null on bad input.
 */
package com.ixsarix.sonoteca.core.support

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class SupportReport(
    val category: String,
    /** Mensaje libre del usuario. */
    val message: String,
    /** Versión de la app. */
    val app_version: String,
    val platform: String = "android",
    /** Diagnostics opcionales. */
    val diagnostics: Diagnostics? = null,
    val created_at: String,
) {
    /**
     * Default Json settings omit defaulted fields, so "android" platform and null diagnostics
     * aren't written.
     */
    fun toJson(): String = Json.encodeToString(serializer(), this)

    companion object {
        /** Devuelve null si el texto no se puede decodificar. */
        fun fromJson(text: String): SupportReport? =
            runCatching {
                // Ignoring unknown keys lets text with extra fields still decode.
                Json { ignoreUnknownKeys = true }.decodeFromString(serializer(), text)
            }.getOrNull()
    }
}
