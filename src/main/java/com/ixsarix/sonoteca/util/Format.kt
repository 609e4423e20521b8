package com.ixsarix.sonoteca.util

/** "1 canción", "3 canciones". */
fun plural(n: Int, one: String, many: String): String = if (n == 1) "1 $one" else "$n $many"

/** Posición o duración de un tema: "3:07", "1:02:09". */
fun formatTime(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** Duración total de una lista: "45 min", "2 h 5 min". */
fun formatTotal(seconds: Long): String {
    val min = seconds / 60
    return if (min >= 60) "${min / 60} h ${min % 60} min" else "$min min"
}
