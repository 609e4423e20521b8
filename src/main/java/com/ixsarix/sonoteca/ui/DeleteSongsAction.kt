/*
 * Deletes the given songs one by one through the library and reports everything in a single toast.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.data.Song

/** Quita canciones de la biblioteca y, si se pide, también su archivo. */
internal class DeleteSongsAction(
    private val list: List<Song>,
    private val model: AppViewModel,
    private val deleteFile: Boolean,
) {
    suspend operator fun invoke() {
        // Counts songs for which delete returned false.
        val bloqueados = list.count { !model.lib.delete(it, deleteFile) }
        model.toast(
            when {
                // The partial-failure message applies only when files were being deleted too;
                // otherwise a count such as "3 eliminadas" is shown even if some deletes returned
                // false.
                deleteFile && bloqueados > 0 ->
                    "Se quitaron de Sonoteca; $bloqueados archivo(s) no se pudieron borrar (son de otra app)"
                list.size == 1 -> "Eliminada de tu biblioteca"
                else -> "${list.size} eliminadas de tu biblioteca"
            },
        )
    }
}
