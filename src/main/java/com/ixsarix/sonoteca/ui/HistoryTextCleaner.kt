/*
 * Turns any value into text with tabs and newlines replaced by spaces, so one history field never
 * contains either character.
 */
package com.ixsarix.sonoteca.ui

/** Un campo del historial: tabuladores y saltos de línea pasan a espacios. */
internal object HistoryTextCleaner : (Any) -> CharSequence {
    override fun invoke(v: Any): CharSequence =
        v.toString().replace('\t', ' ').replace('\n', ' ')
}
