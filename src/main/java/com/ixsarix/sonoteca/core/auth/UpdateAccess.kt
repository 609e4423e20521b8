package com.ixsarix.sonoteca.core.auth

import com.ixsarix.sonoteca.core.plan.Entitlement

/**
 * Resultado de aplicar la regla de acceso a una actualización disponible.
 *
 * - [locked]: si está activo, [downloadUrl] queda en `null`.
 * - [expired]: suscripción vencida.
 */
data class UpdateAccess(
    val info: UpdateInfo,
    val locked: Boolean,
    val expired: Boolean,
) {
    val downloadUrl: String? get() = if (locked) null else info.downloadUrl

    companion object {
        fun decide(
            update: UpdateInfo?,
            ent: Entitlement,
        ): UpdateAccess? = update?.let { UpdateAccess(info = it, locked = false, expired = false) }
    }
}
