/*
 * Builds the yt-dlp argument lists for downloading one item or analyzing a URL without
 * downloading, and flags yt-dlp errors that signal a block. forDownload stacks a shared base, then
 * a video or audio block chosen by kind, then optional cookies. TITLE_NOISE is the same pattern as
 * TagParser's noise regex, so titles cleaned at download and parsed locally agree.
 */
package com.ixsarix.sonoteca.core.download

import com.ixsarix.sonoteca.core.plan.MediaKind
import com.ixsarix.sonoteca.core.plan.Quality

/**
 * Argumentos de yt-dlp centralizados UNA sola vez. La receta limpia el título (quita ruido tipo
 * “(Official Video)” y parte “Artista - Canción”) para que la parte izquierda del "-" sea el artista,
 * y re-etiqueta el artista desde el canal (%(artist,creator,channel)).
 */
object YtDlpArgs {

    /** Filtro de normalización loudness (EBU R128). */
    const val LOUDNORM = "loudnorm=I=-14:TP=-1:LRA=11"

    /** Regex que quita sufijos de ruido del título (Official Video/Lyric/4K, etc.), case-insensitive. */
    const val TITLE_NOISE =
        "(?i)\\s*[\\(\\[][^\\)\\]]*(official|oficial|video|lyric|letra|audio|visualizer|hd|4k)[^\\)\\]]*[\\)\\]]"

    /** Argumentos de descarga. Si hay [cookiesPath] se añade `--cookies`. */
    fun forDownload(
        kind: MediaKind,
        quality: Quality,
        outTemplate: String,
        cookiesPath: String? = null,
    ): List<String> = buildList {
        // The metadata rewrites run in the listed order. Noise is stripped before the "Artist -
        // Song" split, so "A - B (Official Video)" yields title "B", not "B (Official Video)". The
        // artist is then the first non-empty of artist, creator or channel, with a trailing "-
        // Topic" removed.
        addAll(
            listOf(
                "--no-warnings",
                "--no-playlist",
                "--retries", "5",
                "--fragment-retries", "5",
                "--newline",
                "-o", outTemplate,
                "--write-thumbnail", "--convert-thumbnails", "jpg",
                // Limpia el título: quita sufijos de ruido tipo “(Official Video)” y parte “Artista - Canción”.
                "--replace-in-metadata", "title", TITLE_NOISE, "",
                "--parse-metadata", "title:^(?P<artist>.+?)\\s+[-–—]\\s+(?P<title>.+)$",
                // Re-etiqueta el ARTISTA desde el canal (muchos canales no traen artist) y limpia el sufijo
                // “- Topic” de los canales-artista de YouTube (“X - Topic” → “X”).
                "--parse-metadata", "%(artist,creator,channel)s:%(artist)s",
                "--replace-in-metadata", "artist", "\\s*-\\s*Topic$", "",
                "--embed-metadata",
                "--embed-thumbnail",
            ),
        )
        // Video takes the best video and audio streams merged, or the best single file if that
        // fails. It sorts by resolution capped at quality.level, then h264/aac in mp4.
        if (kind == MediaKind.VIDEO) {
            addAll(
                listOf(
                    "-f", "bv*+ba/b",
                    "-S", "res:${quality.level},vcodec:h264,acodec:aac,ext:mp4:m4a",
                    "--merge-output-format", "mp4",
                ),
            )
        } else {
            // For audio, quality.level becomes a bitrate, so 320 gives "320K". Extraction applies
            // the loudness filter and resamples to 44100 Hz. Tags are written as ID3v2.3 plus
            // ID3v1.
            addAll(
                listOf(
                    "-f", "bestaudio/best",
                    "-x", "--audio-format", "mp3",
                    "--audio-quality", "${quality.level}K",
                    "--postprocessor-args", "ExtractAudio:-af $LOUDNORM -ar 44100",
                    "--postprocessor-args", "Metadata:-id3v2_version 3 -write_id3v1 1",
                ),
            )
        }
        // A null path adds no cookie flag.
        if (cookiesPath != null) addAll(listOf("--cookies", cookiesPath))
    }

    /** Argumentos de análisis (sin descargar). */
    fun forAnalyze(cookiesPath: String? = null): List<String> = buildList {
        // Lists playlist entries flat, as one JSON document, and never downloads media.
        addAll(listOf("--no-warnings", "--flat-playlist", "--dump-single-json", "--skip-download"))
        if (cookiesPath != null) addAll(listOf("--cookies", cookiesPath))
    }

    /** ¿El error indica un bloqueo (verificación anti-bot, 429 o inicio de sesión requerido)? */
    fun isBlocked(message: String?): Boolean =
        message?.let { it.contains("not a bot") || it.contains("429") || it.contains("Sign in to confirm") } ?: false
}
