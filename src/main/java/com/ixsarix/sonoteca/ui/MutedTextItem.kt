/*
 * Renders a status message in the theme's muted colour as a lazy list item, with the caller's
 * horizontal pad and 12 dp vertical padding.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.MutedTextItem(pad: Dp,
    message: String,) {
    // The message is shown as given, with no line limit, so long text wraps.
    Text(
        message,
        modifier = Modifier.padding(horizontal = pad, vertical = 12.dp),
        color = SonoColors.muted,
    )
}
