/*
 * Adapts a LazyStaggeredGridScope builder into a plain function object: invoke passes the
 * captured model, the four State holders (plan, connection, library stats, YouTube cookies), the
 * context and the receiving scope straight to gridContent.
 */
package com.ixsarix.sonoteca.ui

import android.content.Context
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.runtime.State
import com.ixsarix.sonoteca.core.plan.Entitlement
import com.ixsarix.sonoteca.data.LibraryStats

class SettingsGridContent(
    private val model: AppViewModel,
    private val entState: State<Entitlement>,
    private val onlineState: State<Boolean>,
    private val statsState: State<LibraryStats>,
    private val cookiesState: State<Boolean>,
    private val context: Context,
) : (LazyStaggeredGridScope) -> Unit {
    override fun invoke(scope: LazyStaggeredGridScope) =
        gridContent(model, entState, onlineState, statsState, cookiesState, context, scope)
}
