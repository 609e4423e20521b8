/*
 * Wraps PlaybackSettingsContent in a Card and hands it the view model and the entitlement State.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.ixsarix.sonoteca.core.plan.Entitlement

internal class PlaybackSettingsItem(private val vm: AppViewModel, private val entState: State<Entitlement>) {
    @Composable
    operator fun invoke(
      scope: LazyStaggeredGridItemScope,
    ) {
      Card {
        // The State itself is forwarded rather than its value, so the value is read inside the
        // content.
        PlaybackSettingsContent(vm, entState)(this)
      }
    }
}
