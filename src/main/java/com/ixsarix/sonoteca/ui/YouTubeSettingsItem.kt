/*
 * Wraps the YouTube connection content in a Card. Both State holders are passed without being
 * read, so the reads happen inside the content.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class YouTubeSettingsItem(private val onlineState: State<Boolean>, private val vm: AppViewModel, private val cookiesState: State<Boolean>) {
    @Composable
    operator fun invoke(
      scope: LazyStaggeredGridItemScope,
    ) {
      Card {
        YouTubeSettingsContent(onlineState, vm, cookiesState)(this)
      }
    }
}
