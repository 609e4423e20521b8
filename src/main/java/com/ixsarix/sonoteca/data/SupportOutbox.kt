/*
 * Keeps support reports as JSON files in the app's private "soporte" directory. save writes one
 * timestamp-named file per report, pending reads them back oldest first, and remove deletes one
 * once the caller has dealt with it.
 */
package com.ixsarix.sonoteca.data

import android.content.Context
import com.ixsarix.sonoteca.core.support.SupportReport
import java.io.File

/**
 * Cola local de reportes de soporte pendientes. Los archivos que no se pueden
 * leer como reporte se borran.
 */
class SupportOutbox(context: Context) {
    private val dir = File(context.filesDir, "soporte")

    fun save(report: SupportReport) {
        dir.mkdirs()
        File(dir, "reporte-${System.currentTimeMillis()}.json")
            .writeText(report.toJson())
    }

    /**
     * A missing directory yields an empty list, and any file that fails to parse is deleted during
     * the read.
     */
    fun pending(): List<Pair<File, SupportReport>> =
        (dir.listFiles { f -> f.name.startsWith("reporte-") && f.extension == "json" } ?: emptyArray())
            .sortedBy { it.name }
            .mapNotNull { f -> SupportReport.fromJson(f.readText())?.let { f to it } ?: run { f.delete(); null } }

    fun remove(f: File) {
        f.delete()
    }
}
