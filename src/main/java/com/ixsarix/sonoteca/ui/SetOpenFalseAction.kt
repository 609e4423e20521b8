/*
 * Wraps a one-line action that sets the shared open flag to false.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.runtime.MutableState

private class SetOpenFalseAction(
    private val openState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openState.value = false
    }
}
