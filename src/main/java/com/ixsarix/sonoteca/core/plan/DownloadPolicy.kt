/*
 * Resolves the quality, using the kind's default when the id is null or unknown, and returns
 * Locked or Allowed according to Qualities.isLocked for these features.
 */
package com.ixsarix.sonoteca.core.plan

/**
 * Autorización de descarga: una calidad desconocida usa la por defecto; se bloquea si la
 * calidad resultante excede el plan.
 */
object DownloadPolicy {
    fun authorize(kind: MediaKind, qualityId: String?, features: Features): DownloadDecision {
        val quality = Qualities.find(kind, qualityId) ?: Qualities.default(kind)
        return if (Qualities.isLocked(quality, features)) DownloadDecision.Locked(quality)
        else DownloadDecision.Allowed(quality)
    }
}
