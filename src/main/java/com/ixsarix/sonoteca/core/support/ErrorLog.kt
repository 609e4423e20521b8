/*
 * Keeps a thread-synchronized, size-capped queue of recent errors that can be saved as JSON and
 * rebuilt from it. Entries are added at the end and the oldest are dropped beyond the cap.
 */
package com.ixsarix.sonoteca.core.support

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Registro corto de los últimos errores: qué tipo de suceso (`where`) y un
 * mensaje recortado, con su fecha. Se serializa a JSON y está capado a [MAX]
 * entradas para que el JSON sea pequeño.
 */
class ErrorLog(
    initial: List<RecentError> = emptyList(),
    private val max: Int = MAX,
) {
    /**
     * Only the newest max entries of the initial list are kept.
     */
    private val items = ArrayDeque(initial.takeLast(max))

    @Synchronized
    fun add(at: String, where: String, message: String?): Boolean {
        // A null or blank message is rejected, and long text is cut to 300 characters.
        val msg = message?.trim()?.take(300) ?: return false
        if (msg.isEmpty()) return false
        val tag = where.take(40)
        // No repite el mismo error si acaba de registrarse.
        val last = items.lastOrNull()
        // Only the immediately previous entry is compared, and `at` is ignored.
        if (last != null && last.where == tag && last.message == msg) return false
        items.addLast(RecentError(at, tag, msg))
        // With max 30, a 31st entry evicts the oldest.
        while (items.size > max) items.removeFirst()
        return true
    }

    @Synchronized
    fun recent(n: Int = 15): List<RecentError> = items.toList().takeLast(n)

    @Synchronized
    fun toJson(): String = json.encodeToString(items.toList())

    companion object {
        const val MAX = 30
        private val json = Json { ignoreUnknownKeys = true }

        fun fromJson(text: String?): ErrorLog {
            // Missing or invalid JSON yields an empty log instead of an exception, always capped
            // at MAX.
            val list = runCatching { json.decodeFromString<List<RecentError>>(text ?: "") }.getOrNull()
            return ErrorLog(list ?: emptyList())
        }
    }
}
