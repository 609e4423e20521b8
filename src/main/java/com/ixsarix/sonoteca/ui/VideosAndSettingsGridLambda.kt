/*
 * Adapts a LazyStaggeredGridScope builder into a plain Function1 object: invoke passes the
 * captured model, the four State holders, the context and the receiving scope straight to
 * gridContent.
 */
package com.ixsarix.sonoteca.ui

import android.content.Context
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.runtime.State

class VideosAndSettingsGridLambda(
    private val model: AppViewModel,
    private val first: State<*>,
    private val second: State<*>,
    private val third: State<*>,
    private val fourth: State<*>,
    private val context: Context,
) : Function1<LazyStaggeredGridScope, Unit> {
    override fun invoke(scope: LazyStaggeredGridScope) =
        gridContent(model, first, second, third, fourth, context, scope)
}
