/*
 * Shows an empty state as a lazy list item that asks whether the input is a link and offers to
 * download it as music (MP3) or video (MP4).
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Link
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusManager

@Composable
internal fun LazyItemScope.LinkEmptyStateItem(focusManager: FocusManager,
    viewModel: AppViewModel,) {
    // The button hands the focus manager to goLink along with the view model, which is why
    // this item keeps a FocusManager.
    EmptyState(
        icon = Icons.Rounded.Link,
        title = "¿Es un link?",
        message = "Descárgalo como música (MP3) o video (MP4).",
        actionInside = {
            GradientButton(
                "Descargar este link",
                { goLink(focusManager, viewModel) },
                icon = Icons.Rounded.Download,
            )
        },
    )
}
