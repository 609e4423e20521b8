/*
 * Holds twelve captured values as a single function over LazyListScope, so they can be handed on
 * together and applied to a list scope later.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager

class OnlineScreenKtExternalSyntheticLambda11(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: AppViewModel,
    @JvmField val `f$2`: Float,
    @JvmField val `f$3`: Int,
    @JvmField val `f$4`: FocusManager,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: Int?,
    @JvmField val `f$7`: Function0<*>,
    @JvmField val `f$8`: State<*>,
    @JvmField val `f$9`: Boolean,
    @JvmField val `f$10`: State<*>,
    @JvmField val `f$11`: State<*>
) : Function1<LazyListScope, Any?> {

    override fun invoke(p1: LazyListScope): Any? {
        // Passes the fields in declaration order, f$0 through f$11, then the scope, and returns
        // whatever that call returns.
        return onlineScreenContent(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, p1)
    }
}
