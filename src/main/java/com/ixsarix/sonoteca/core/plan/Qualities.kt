/*
 * Holds the fixed audio and video quality ladders and picks the ladder for a media kind. It looks
 * up a step by id, gives the default and checks a step against a plan's ceiling. Both lists run
 * from lowest level to highest, so default returns the cheapest step.
 */
package com.ixsarix.sonoteca.core.plan

/** Escalera de calidad: una lista para audio y otra para vídeo. Los niveles
 *  están en unidades concretas (kbps, altura), no en "baja/alta". */
object Qualities {

    val audio = listOf(
        Quality("media", MediaKind.AUDIO, label = "Media", detail = "MP3 · 128 kbps", level = 128),
        Quality("alta", MediaKind.AUDIO, label = "Alta", detail = "MP3 · 192 kbps", level = 192),
        Quality("maxima", MediaKind.AUDIO, label = "Máxima", detail = "MP3 · 320 kbps, toda la calidad disponible", level = 320),
    )

    val video = listOf(
        Quality("480", MediaKind.VIDEO, label = "Media", detail = "MP4 · 480p", level = 480),
        Quality("720", MediaKind.VIDEO, label = "HD", detail = "MP4 · 720p", level = 720),
        Quality("1080", MediaKind.VIDEO, label = "Full HD", detail = "MP4 · 1080p", level = 1080),
        Quality("max", MediaKind.VIDEO, label = "Máxima", detail = "MP4 · hasta 4K si está disponible", level = 2160),
    )

    fun of(kind: MediaKind): List<Quality> = if (kind == MediaKind.AUDIO) audio else video

    /**
     * A null or unknown id matches nothing and returns null.
     */
    fun find(kind: MediaKind, id: String?): Quality? = of(kind).firstOrNull { it.id == id }

    fun default(kind: MediaKind): Quality = of(kind).first()

    /** Por encima del techo del plan. */
    fun isLocked(q: Quality, f: Features): Boolean = when (q.kind) {
        // The comparison is strict, so a step equal to the ceiling stays unlocked: 192 kbps under
        // a 192 ceiling is allowed.
        MediaKind.AUDIO -> q.level > f.audioMaxKbps
        MediaKind.VIDEO -> q.level > f.videoMaxHeight
    }
}
