/*
 * Places the download-engine content in a Card and forwards the view model and the online State
 * unread, so the button tracks connectivity.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class EngineSettingsItem(private val vm: AppViewModel, private val onlineState: State<Boolean>) {
    @Composable
    operator fun invoke(
      scope: LazyStaggeredGridItemScope,
    ) {
      Card {
        EngineSettingsContent(vm, onlineState)(this)
      }
    }
}
