/*
 * Clamps a requested download count to what the plan permits and reports the last limit applied
 * together with the remaining daily allowance.
 */
package com.ixsarix.sonoteca.core.plan

/**
 * Cuota antes de encolar: aplica, en orden, primero el tope de playlist y después el tope
 * diario restante (`downloadsPerDay` menos lo usado hoy; null = sin tope).
 */
object DownloadQuota {
    fun check(
        requested: Int,
        isPlaylist: Boolean,
        usedToday: Int,
        f: Features,
    ): Quota {
        var allowed = requested.coerceAtLeast(0)
        var reason: LimitReason? = null

        if (isPlaylist && !f.fullPlaylists && allowed > f.playlistMaxItems) {
            allowed = f.playlistMaxItems
            reason = LimitReason.PLAYLIST
        }

        val dailyLimit = if (f.unlimitedDownloads) {
            null
        } else {
            (f.downloadsPerDay - usedToday).coerceAtLeast(0)
        }
        // This check runs after the playlist cap, so DAILY overrides PLAYLIST. Requesting 10 with
        // a cap of 5 and 3 of 5 used today gives 2 with reason DAILY.
        if (dailyLimit != null && allowed > dailyLimit) {
            allowed = dailyLimit
            reason = LimitReason.DAILY
        }

        return Quota(allowed, reason, dailyLimit)
    }
}
