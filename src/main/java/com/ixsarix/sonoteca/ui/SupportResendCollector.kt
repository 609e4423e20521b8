/*
 * Reacts to a Boolean flow: each true value asks the view model to resend pending support items,
 * and false values do nothing.
 */
package com.ixsarix.sonoteca.ui

import kotlinx.coroutines.flow.FlowCollector

/** Cuando llega verdadero, reintenta los envíos de soporte pendientes. */
internal class SupportResendCollector(
    private val model: AppViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) model.resendPendingSupport()
    }
}
