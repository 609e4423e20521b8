/*
 * Pure rules for play history. They cover an item's identity key, when a repeat play merges into
 * the last one, and Spanish day and time labels. They also group plays into days and give the
 * retention cutoff. Labels and day boundaries use the America/Lima zone unless a zone is passed.
 */
package com.ixsarix.sonoteca.core.library

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** Regla pura del Historial: clave, ventana de un mismo play,
 *  etiqueta "Hoy/Ayer/Miércoles/12 de julio", agrupado por día y poda de retención. Cero Android. */
object PlayHistory {
    const val MERGE_MS = 30L * 60_000          // mismo ítem dentro de 30 min = un play
    const val KEEP_DAYS = 90L
    const val MAX_ITEMS = 2000

    val LIMA: ZoneId = ZoneId.of("America/Lima")
    private val DAYS = listOf("Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo")
    private val MONTHS = listOf(
        "enero", "febrero", "marzo", "abril", "mayo", "junio",
        "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre",
    )

    /**
     * A non-blank YouTube id wins, so a library item with id 42 and no YouTube id keys as
     * "lib:42".
     */
    fun key(youtubeId: String?, libraryId: Long): String =
        if (!youtubeId.isNullOrBlank()) "yt:$youtubeId" else "lib:$libraryId"

    /** ¿El play nuevo se funde con el último (misma clave y < 30 min)? */
    fun shouldMerge(lastKey: String?, lastAt: Long?, key: String, now: Long): Boolean {
        if (lastKey != key || lastAt == null) return false
        val d = now - lastAt
        // Merges only when the gap is from zero up to just under 30 minutes. A gap of 29 minutes
        // (1,740,000 ms) merges. A negative gap, where now is before lastAt, does not.
        return d in 0 until MERGE_MS
    }

    /** Hoy · Ayer · hasta 6 días atrás el nombre del día · el resto dd de <mes> [de yyyy]. */
    fun dayLabel(at: Long, now: Long, zone: ZoneId = LIMA): String {
        val d = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
        val n = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // Counts calendar days in the zone, not 24-hour spans, so 23:59 yesterday is "Ayer".
        val diff = ChronoUnit.DAYS.between(d, n)
        return when {
            diff == 0L -> "Hoy"
            diff == 1L -> "Ayer"
            // dayOfWeek.value runs from 1 (Monday) to 7, so it is shifted to index DAYS from
            // "Lunes".
            diff in 2..6 -> DAYS[d.dayOfWeek.value - 1]
            d.year == n.year -> "${d.dayOfMonth} de ${MONTHS[d.monthValue - 1]}"
            else -> "${d.dayOfMonth} de ${MONTHS[d.monthValue - 1]} de ${d.year}"
        }
    }

    fun timeLabel(at: Long, zone: ZoneId = LIMA): String {
        val t = Instant.ofEpochMilli(at).atZone(zone).toLocalTime()
        return "%02d:%02d".format(t.hour, t.minute)
    }

    data class Day<T>(val label: String, val date: LocalDate, val items: List<T>)

    /** Agrupa más reciente primero, ítems por playedAt DESC, con el play más reciente de cada ítem. */
    fun <T> group(
        items: List<T>,
        at: (T) -> Long,
        key: (T) -> String,
        now: Long,
        zone: ZoneId = LIMA,
    ): List<Day<T>> {
        val sorted = items.sortedByDescending { at(it) }
        /**
         * Groups sorted plays by local date, newest day first. Because each list is already
         * newest-first, distinctBy keeps the latest play of each key within a day. An item played
         * on two days appears in both. The label comes from the day's first play.
         */
        return sorted.groupBy { Instant.ofEpochMilli(at(it)).atZone(zone).toLocalDate() }
            .entries.sortedByDescending { it.key }
            .map { (day, list) ->
                Day(dayLabel(at(list.first()), now, zone), day, list.distinctBy { key(it) })
            }
    }

    /**
     * 90 days at 86,400,000 ms each puts the cutoff 7,776,000,000 ms before now.
     */
    fun cutoff(now: Long): Long = now - KEEP_DAYS * 86_400_000L
}
