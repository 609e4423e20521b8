/*
 * Builds the trailing content of the online search field. The clear button appears only while the
 * query is non-empty, and a voice button appears when voice is true. Clearing resets the query,
 * results and error together. A spoken phrase drops keyboard focus, becomes the query and starts a
 * search.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import kotlin.collections.emptyList

/**
 * Row content for OnlineScreen.
 */
internal fun OnlineScreenRowContent(
    voice: Boolean,
    vm: AppViewModel,
    focus: FocusManager
): @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Clear button, shown only while there is a query
        if (vm.onQuery.isNotEmpty()) {
            SIconButton(Icons.Rounded.Close, "Borrar", {
                // All three are reset, so no earlier results or error stay on screen once the
                // query is empty.
                vm.onQuery = ""
                vm.onResults = emptyList()
                vm.onError = null
            }, size = 40.dp)
        }
        if (voice) {
            // The callback receives the recognized text as said.
            VoiceSearchButton {
                val said = this
                focus.clearFocus()
                // The query is set before searching, so the field shows the same text that is
                // being searched.
                vm.onQuery = said
                vm.onlineSearch(said)
            }
        }
    }
}
