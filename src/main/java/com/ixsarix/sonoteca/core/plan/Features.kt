/*
 * Describes plan limits and builds them from a server JSON object. A value of 0 in either count
 * limit means no cap, which is what unlimitedDownloads and fullPlaylists read. When parsing, from
 * fills gaps with the free values unless audio or video exceed them, in which case it assumes a
 * paid plan.
 */
package com.ixsarix.sonoteca.core.plan

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Límites que impone el plan. Con PREMIUM: calidad máxima, descargas y playlists sin tope
 * y ecualizador.
 */
data class Features(
    val audioMaxKbps: Int = FREE_AUDIO_KBPS,
    val videoMaxHeight: Int = FREE_VIDEO_HEIGHT,
    val downloadsPerDay: Int = FREE_DOWNLOADS_PER_DAY,
    val playlistMaxItems: Int = FREE_PLAYLIST_MAX_ITEMS,
    val equalizer: Boolean = false,
) {
    /** true = descargas sin tope diario. */
    val unlimitedDownloads: Boolean get() = downloadsPerDay == UNLIMITED
    /** true = playlists sin tope de elementos. */
    val fullPlaylists: Boolean get() = playlistMaxItems == UNLIMITED

    companion object {
        const val FREE_AUDIO_KBPS = 128
        const val FREE_VIDEO_HEIGHT = 720
        const val FREE_DOWNLOADS_PER_DAY = 5
        const val FREE_PLAYLIST_MAX_ITEMS = 5

        /** Valor de límite (`downloadsPerDay`/`playlistMaxItems`) que significa sin tope. */
        const val UNLIMITED = 0

        val FREE = Features()
        val PREMIUM = Features(
            audioMaxKbps = 320,
            videoMaxHeight = 2160,
            downloadsPerDay = UNLIMITED,
            playlistMaxItems = UNLIMITED,
            equalizer = true,
        )

        /**
         * Parseo defensivo: claves ausentes o mal tipadas toman el valor gratuito, salvo que audio
         * o vídeo superen los topes gratuitos; entonces los límites ausentes pasan a ilimitados y
         * el ecualizador se activa por defecto. Los límites admiten el marcador `"null"` → ilimitados.
         */
        fun from(json: JsonObject?): Features {
            // Yields null for a null object, a missing key or a non-primitive value such as an
            // array; JSON null is a JsonPrimitive whose content is "null".
            fun JsonObject?.p(key: String): JsonPrimitive? = this?.get(key) as? JsonPrimitive
            // Zero, negative or non-integer values count as absent and therefore fall back to the
            // free default.
            fun JsonObject?.positive(key: String): Int? =
                p(key)?.intOrNull?.takeIf { it > 0 }
            // An absent key returns null so the caller's paid-aware default applies. JSON null,
            // the string "null" or an explicit 0 gives UNLIMITED. Negative or non-integer values
            // return null.
            fun JsonObject?.limit(key: String): Int? = when {
                this == null || !containsKey(key) -> null
                p(key)?.content == "null" -> UNLIMITED
                else -> p(key)?.intOrNull?.takeIf { it >= 0 }
            }
            val audio = json.positive("audio_max_kbps") ?: FREE_AUDIO_KBPS
            val video = json.positive("video_max_height") ?: FREE_VIDEO_HEIGHT
            // For example, audio_max_kbps 320 with no other keys gives unlimited downloads and
            // playlists with the equalizer on. A null or empty object yields the same values as
            // FREE.
            val paid = audio > FREE_AUDIO_KBPS || video > FREE_VIDEO_HEIGHT
            return Features(
                audioMaxKbps = audio,
                videoMaxHeight = video,
                downloadsPerDay = json.limit("downloads_per_day") ?: if (paid) UNLIMITED else FREE_DOWNLOADS_PER_DAY,
                playlistMaxItems = json.limit("playlist_max_items") ?: if (paid) UNLIMITED else FREE_PLAYLIST_MAX_ITEMS,
                equalizer = json.p("equalizer")?.booleanOrNull ?: paid,
            )
        }
    }
}
