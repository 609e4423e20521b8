/*
 * Returns true only when the flag is true and the entitlement is premium; a false flag
 * short-circuits, so isPremium is never read.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.core.plan.Entitlement

/** Verdadero solo si la bandera está activa y la cuenta es premium. */
internal class PremiumCheck {
    suspend operator fun invoke(flag: Boolean, entitlement: Entitlement) = flag && entitlement.isPremium
}
