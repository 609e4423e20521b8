/*
 * Keeps a persisted log of recent app errors: the JSON file is read once when the object is built,
 * and each add masks storage paths, timestamps the entry and rewrites the whole file only when the
 * log accepts it.
 */
package com.ixsarix.sonoteca.data

import android.content.Context
import com.ixsarix.sonoteca.core.support.ErrorLog
import com.ixsarix.sonoteca.core.support.RecentError
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Guarda los últimos errores de la app en un archivo. Lógica pura en ErrorLog. */
class RecentErrors(context: Context) {
    private val file = File(context.filesDir, "errores_recientes.json")
    /**
     * A missing or unreadable file gives null to fromJson instead of throwing.
     */
    private val log: ErrorLog = ErrorLog.fromJson(runCatching { file.readText() }.getOrNull())
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /** Registra un error (sin rutas de archivos) y persiste. */
    fun add(where: String, message: String?) {
        // Each path runs up to the next whitespace, so "/storage/emulated/0/a.mp3 not found"
        // becomes "<archivo> not found"; a null message stays null.
        val safe = message?.replace(Regex("(/storage|/data|/sdcard)[^\\s]*"), "<archivo>")
        val ts = fmt.format(Date())
        // Write failures are swallowed.
        if (log.add(ts, where, safe)) runCatching { file.writeText(log.toJson()) }
    }

    fun recent(n: Int = 15): List<RecentError> = log.recent(n)
}
