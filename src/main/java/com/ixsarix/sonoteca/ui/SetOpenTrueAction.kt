/*
 * Wraps a one-line action that sets the shared open flag to true.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.runtime.MutableState

private class SetOpenTrueAction(
    private val openDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openDelegate.value = true
    }
}
