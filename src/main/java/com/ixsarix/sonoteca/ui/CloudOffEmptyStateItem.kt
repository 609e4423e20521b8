/*
 * Shows an offline empty state as a lazy list item, reminding the user that downloaded music and
 * videos are still available in the library.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Download
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.CloudOffEmptyStateItem(viewModel: AppViewModel,) {
    // The button label and its action both lead to Route.Library, the place the message says
    // still works without a connection.
    EmptyState(
        icon = Icons.Rounded.CloudOff,
        title = "Estás sin internet",
        message = "Tu música y videos descargados siguen disponibles en tu biblioteca.",
        actionInside = {
            GradientButton(
                "Ir a mi biblioteca",
                { viewModel.navigate(Route.Library) },
                icon = Icons.Rounded.Download,
            )
        },
    )
}
