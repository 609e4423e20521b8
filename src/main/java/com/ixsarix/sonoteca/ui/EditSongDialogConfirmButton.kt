/*
 * Turns the dialog's three edited text states into a save action: on click it trims title, artist
 * and album, passes them to onSave, then closes through onDismiss.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Botón de confirmación del [EditSongDialog]: guarda los campos sin espacios
 *  sobrantes y cierra el diálogo. */
@Composable
internal fun EditSongDialogConfirmButton(
    onSave: (String, String, String) -> Unit,
    onDismiss: () -> Unit,
    title: MutableState<String>,
    artist: MutableState<String>,
    album: MutableState<String>,
) {
        // onSave always runs before onDismiss; a field holding only spaces reaches onSave as an
        // empty string.
        TextButton(onClick = {
            onSave(
                title.value.trim(),
                artist.value.trim(),
                album.value.trim()
            ); onDismiss()
        }) { Text("Guardar") }
}
