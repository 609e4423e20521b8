/*
 * Holds the user's plan state, its Features and where that state came from. Premium is derived
 * only from the features, not from the plan or status strings, so any limit above the free tier
 * counts as premium. FREE is the fallback instance, with free features, no credits, no expiry and
 * a zero offline cutoff.
 */
package com.ixsarix.sonoteca.core.plan

/**
 * Estado de plan del usuario y origen de ese estado.
 *
 * `offlineUntilEpoch` es el epoch de corte de la caché offline.
 * El fallback [FREE] se marca `FREE_FALLBACK`.
 */
data class Entitlement(
    val plan: String,
    val status: String,
    val features: Features,
    val credits: Int,
    val expiresAt: String?,
    val offlineUntilEpoch: Long,
    val source: Source,
) {
    /** Definición de PREMIUM: excede los topes de Gratis. */
    val isPremium: Boolean
        get() = features.audioMaxKbps > Features.FREE_AUDIO_KBPS ||
            features.videoMaxHeight > Features.FREE_VIDEO_HEIGHT ||
            features.unlimitedDownloads ||
            features.fullPlaylists

    enum class Source { ONLINE, OFFLINE, FREE_FALLBACK }

    companion object {
        /** Plan gratuito de respaldo. */
        val FREE = Entitlement(
            plan = "free",
            status = "active",
            features = Features.FREE,
            credits = 0,
            expiresAt = null,
            offlineUntilEpoch = 0L,
            source = Source.FREE_FALLBACK,
        )
    }
}
