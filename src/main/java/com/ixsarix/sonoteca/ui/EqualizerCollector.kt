/*
 * Passes every emitted entitlement's equalizer feature to the playback engine, so each plan change
 * enables or disables the equalizer straight away.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.core.plan.Entitlement
import kotlinx.coroutines.flow.FlowCollector

/** El ecualizador solo se permite para las cuentas cuyo plan lo incluye. */
internal class EqualizerCollector(private val model: AppViewModel) : FlowCollector<Entitlement> {
    override suspend fun emit(value: Entitlement) {
        model.engine.eqAllowed = value.features.equalizer
    }
}
