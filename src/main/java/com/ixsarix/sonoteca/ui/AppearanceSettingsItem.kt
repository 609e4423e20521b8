/*
 * Puts the appearance content in a Card and passes the Card's column scope on as the content's
 * receiver.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable

internal class AppearanceSettingsItem(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(
      scope: LazyStaggeredGridItemScope,
    ) {
      Card {
        AppearanceSettingsContent(vm)(this)
      }
    }
}
