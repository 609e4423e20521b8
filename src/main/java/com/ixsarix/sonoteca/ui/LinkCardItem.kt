/*
 * Wraps LinkCard as a lazy list item, so the view model and horizontal padding can be passed as
 * item content.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

@Composable
internal fun LazyItemScope.LinkCardItem(viewModel: AppViewModel,
    pad: Dp,) {
    LinkCard(viewModel, pad)
}
