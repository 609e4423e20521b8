/*
 * Pure text rules for titles, artists, folder names and search. stripNoise and parseTitle clean a
 * raw title and split "Artist - Song". resolve picks the final title and artist for a downloaded
 * file, preferring embedded tags over the file name. normalize and matches give search that
 * ignores accents and case.
 */
package com.ixsarix.sonoteca.core.library

import java.text.Normalizer

/**
 * Extracción pura de metadatos (sin Android):
 *  - limpiar el ruido del título ("Official Video", "[Lyrics]", "(4K)")
 *  - limpiar el sufijo " - Topic" del artista (canales-artista de YouTube)
 *  - partir "Artista - Canción" SOLO si el tag de ARTISTA falta (si ya viene, manda todo completo)
 *  - nombres de carpeta seguros
 *  - búsqueda con tildes
 */
object TagParser {

    const val UNKNOWN_ARTIST = "Artista desconocido"

    /**
     * Removes any bracketed group that contains a listed keyword anywhere inside it, such as
     * "(Lyric Video)" or "[HD]".
     */
    private val NOISE = Regex("""\s*[(\[][^)\]]*(official|oficial|video|lyric|letra|audio|visualizer|hd|4k)[^)\]]*[)\]]""", RegexOption.IGNORE_CASE)
    /**
     * The lazy first group splits at the first dash with spaces on both sides. "A - B - C" gives
     * artist "A" and title "B - C", while "Jay-Z" is not split.
     */
    private val ARTIST_TITLE = Regex("""^(.+?)\s+[-–—]\s+(.+)$""")
    private val TOPIC = Regex("""\s*-\s*Topic$""")
    /**
     * Matches the combining accent marks that NFD separates from their base letters.
     */
    private val MARKS = Regex("""\p{M}+""")

    /** Quita el ruido habitual del título ("Feliz Cumpleaños (Lyric Video)" → "Feliz Cumpleaños"). */
    fun stripNoise(title: String): String = title.replace(NOISE, "").trim()

    /** Limpia el sufijo " - Topic" de los canales-artista de YouTube ("X - Topic" → "X"). */
    fun cleanArtist(artist: String?): String? = artist?.replace(TOPIC, "")?.trim()?.ifEmpty { null }

    /** A partir de un título CRUDO (sin etiqueta de artista): limpia ruido y separa "Artista - Canción". */
    fun parseTitle(raw: String): ParsedTitle {
        val clean = stripNoise(raw)
        // With no separator, the whole cleaned title is kept and the artist is null.
        val m = ARTIST_TITLE.find(clean)
        return if (m != null) ParsedTitle(title = m.groupValues[2].trim(), artist = m.groupValues[1].trim())
        else ParsedTitle(title = clean, artist = null)
    }

    /**
     * Resuelve el título/artista definitivos de un archivo descargado por yt-dlp:
     *  - si hay tag de TÍTULO → usarlo tal cual con el artista limpio (no meter basura del nombre);
     *  - si NO hay tag → si el nombre trae "Artista - Canción" y no hay artist, partirlo.
     */
    fun resolve(tagTitle: String?, tagArtist: String?, fileStem: String): ParsedTitle {
        val t = tagTitle?.trim().orEmpty()
        val artist = cleanArtist(tagArtist)
        // A non-blank title tag is returned as is, even if the file name looks like "Artist -
        // Song".
        if (t.isNotEmpty()) return ParsedTitle(title = t, artist = artist)
        val m = ARTIST_TITLE.find(fileStem)
        // The stem is split only when no usable artist tag exists. A stem "A - B" with tag artist
        // "X - Topic" keeps the whole stem as the title and uses "X" as the artist. The stem is
        // not noise-stripped.
        return if (m != null && artist == null) ParsedTitle(m.groupValues[2].trim(), m.groupValues[1].trim())
        else ParsedTitle(title = fileStem, artist = artist)
    }

    /** Nombre de carpeta seguro (sin caracteres ilegales ni puntos/espacios en los bordes). */
    fun safeFolder(name: String): String {
        // Each of the nine reserved characters becomes "_". Spaces and dots are then trimmed from
        // both ends, the result is cut to 80 characters and any the cut leaves at its end go too.
        val cleaned = name.map { if (it in "<>:\"/\\|?*") '_' else it }.joinToString("")
            .trim(' ', '.')
            .take(80)
            .trimEnd(' ', '.')
        // A name of only dots or spaces ends up empty and falls back to "Playlist".
        return cleaned.ifEmpty { "Playlist" }
    }

    /** Minúsculas sin tildes ("José" → "jose"), para buscar ignorando acentos. */
    fun normalize(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD).replace(MARKS, "").lowercase()

    /** ¿La consulta aparece (sin tildes, sin mayúsculas) en alguno de los campos? */
    fun matches(query: String, vararg fields: String?): Boolean {
        val q = normalize(query).trim()
        // A blank query matches every item.
        if (q.isEmpty()) return true
        return fields.any { it != null && normalize(it).contains(q) }
    }
}
