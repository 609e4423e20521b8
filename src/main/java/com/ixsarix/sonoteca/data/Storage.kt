/*
 * Copies downloaded media into a shared Sonoteca folder, finds the media already stored there, and
 * reads, checks or deletes single files by URI string. On Android 10 and later, save writes
 * through MediaStore Downloads and scanSonoteca queries MediaStore under the Sonoteca folders of
 * Downloads, Music and Movies. Older versions use plain files in the app's external directories.
 * The scan also walks those app directories on every version. URIs travel as strings, and fileKey
 * reduces MediaStore ones to the row ID so entries from save and from the scan can be matched.
 */
package com.ixsarix.sonoteca.data

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import com.ixsarix.sonoteca.core.library.TagParser
import java.io.File

/** Utilidades de almacenamiento compartido (Descargas/Sonoteca). */
object Storage {
    /**
     * Category folder names, used as the first path segment below Sonoteca.
     */
    const val MUSIC = "Música"
    const val VIDEOS = "Videos"
    private const val FOLDER = "Sonoteca"

    /**
     * Lowercase extensions that decide which files scanSonoteca keeps and whether a file counts as
     * video.
     */
    val audioExt = setOf("mp3", "m4a", "aac", "ogg", "opus", "flac", "wav")
    val videoExt = setOf("mp4", "mkv", "webm", "3gp")

    /**
     * RELATIVE_PATH prefixes used by the scan; the trailing slash makes the LIKE pattern match
     * only entries inside the Sonoteca folder.
     */
    private val relativeRoots = listOf(
        "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER/",
        "${Environment.DIRECTORY_MUSIC}/$FOLDER/",
        "${Environment.DIRECTORY_MOVIES}/$FOLDER/",
    )

    /** Ubicación visible al usuario. */
    val userPath: String
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "Descargas/$FOLDER"
        else "Android/data/…/files/$FOLDER"

    /**
     * listOfNotNull drops any directory whose external storage is unavailable; save always writes
     * to the first entry.
     */
    private fun legacyRoots(context: Context): List<File> = listOfNotNull(
        context.getExternalFilesDir(null)?.let { File(it, FOLDER) },
        context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)?.let { File(it, FOLDER) },
        context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)?.let { File(it, FOLDER) },
    )

    /**
     * Copia [src] a Sonoteca/<Videos|Música>/<subcarpeta> (en Descargas desde
     * Android 10, en el almacenamiento de la app antes). Devuelve el URI accesible.
     */
    fun save(
        context: Context,
        src: File,
        mime: String,
        video: Boolean,
        subfolder: String?,
    ): String {
        val category = if (video) VIDEOS else MUSIC
        // A null subfolder adds nothing, so a song without one lands in "Música" and a video in
        // "Videos".
        val sub = subfolder?.let { "/" + TagParser.safeFolder(it) }.orEmpty()
        val relativeTail = "$category$sub"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, src.name)
                put(MediaStore.Downloads.MIME_TYPE, mime)
                // For music with a subfolder this gives "Download/Sonoteca/Música/<folder>".
                put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER/$relativeTail")
                // The entry stays pending while bytes are copied, and the scan only selects rows
                // with IS_PENDING = 0, so a half-written file is never listed.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Downloads.getContentUri("external_primary"), values)
                ?: throw IllegalStateException("No se pudo crear el archivo en el almacenamiento")
            // If the copy or the update fails, the pending row is deleted and the exception is
            // rethrown, so no empty entry is left behind.
            try {
                resolver.openOutputStream(uri)!!.use { out ->
                    src.inputStream().use { it.copyTo(out) }
                }
                // Clearing IS_PENDING publishes the finished file.
                resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
            } catch (e: Exception) {
                resolver.delete(uri, null, null)
                throw e
            }
            return uri.toString()
        } else {
            val dir = File(legacyRoots(context).first(), relativeTail).apply { mkdirs() }
            // Name clash: if "tema.mp3" exists, this tries "tema (1).mp3", then "tema (2).mp3",
            // until a free name is found.
            var target = File(dir, src.name)
            var i = 1
            while (target.exists()) {
                target = File(dir, "${src.nameWithoutExtension} ($i).${src.extension}")
                i++
            }
            // With overwrite = false the copy throws rather than replacing a file that appeared
            // after the check.
            src.copyTo(target, overwrite = false)
            return Uri.fromFile(target).toString()
        }
    }

    /**
     * Clave identificadora del *archivo*: para URIs de MediaStore usa el ID de la
     * fila ("ms:<id>"); cualquier otro URI se devuelve tal cual.
     */
    fun fileKey(uri: String): String {
        val p = Uri.parse(uri)
        return if (p.scheme == "content" && p.authority == MediaStore.AUTHORITY)
            "ms:" + (p.lastPathSegment ?: uri)
        else uri
    }

    /** Lista los archivos existentes bajo Sonoteca. */
    fun scanSonoteca(context: Context): List<FoundFile> {
        val out = mutableListOf<FoundFile>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val collection = MediaStore.Files.getContentUri("external")
            val projection = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
            )
            // With the three roots this reads "(relative_path LIKE ? OR relative_path LIKE ? OR
            // relative_path LIKE ?) AND is_pending = 0".
            val selection = "(" + relativeRoots.joinToString(" OR ") {
                "${MediaStore.Files.FileColumns.RELATIVE_PATH} LIKE ?"
            } + ") AND ${MediaStore.Files.FileColumns.IS_PENDING} = 0"
            // The "%" suffix also matches files in subfolders at any depth.
            val args = relativeRoots.map { "$it%" }.toTypedArray()
            // Un fallo al consultar se ignora.
            runCatching {
                context.contentResolver.query(collection, projection, selection, args, null)?.use { c ->
                    while (c.moveToNext()) {
                        val id = c.getLong(0)
                        val name = c.getString(1) ?: continue
                        // Tipo por extensión, además del tipo que registra MediaStore.
                        val ext = name.substringAfterLast('.', "").lowercase()
                        // A row counts as video if MediaStore says so or its extension is a video
                        // one. Otherwise it is kept only with an audio extension.
                        val isVideo = c.getInt(2) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ||
                            ext in videoExt
                        if (!isVideo && ext !in audioExt) continue
                        // The URI is rebuilt under the Video or Audio collection using the Files
                        // row ID, so fileKey gives the same "ms:<id>" as for the Downloads URI
                        // returned by save.
                        val contentUri = if (isVideo) MediaStore.Video.Media.getContentUri("external")
                        else MediaStore.Audio.Media.getContentUri("external")
                        out += FoundFile(ContentUris.withAppendedId(contentUri, id), name, isVideo)
                    }
                }
            }
        }
        // Rutas de archivo directas (almacenamiento de la app).
        for (root in legacyRoots(context)) {
            // The walk stops eight levels deep, and a missing root adds nothing because only
            // existing regular files pass the filter.
            root.walkTopDown().maxDepth(8).filter { it.isFile }.forEach { f ->
                val ext = f.extension.lowercase()
                if (ext in audioExt || ext in videoExt)
                    out += FoundFile(Uri.fromFile(f), f.name, ext in videoExt)
            }
        }
        // Both sources are appended with no de-duplication.
        return out
    }

    /** Borra el archivo detrás de [uri]. Devuelve true si se eliminó. */
    fun deleteFile(context: Context, uri: String): Boolean = try {
        val u = Uri.parse(uri)
        // Plain files are deleted by path, Storage Access Framework documents through
        // DocumentFile, and other content URIs through the resolver. Unknown schemes and any
        // exception give false.
        when (u.scheme) {
            "file" -> File(u.path!!).delete()
            "content" ->
                if (DocumentsContract.isDocumentUri(context, u)) {
                    // Entrada del Storage Access Framework.
                    DocumentFile.fromSingleUri(context, u)
                        ?.delete() == true
                } else {
                    context.contentResolver.delete(u, null, null) > 0
                }
            else -> false
        }
    } catch (e: Exception) { false }

    /** Comprueba que el archivo detrás de [uri] existe. */
    fun exists(context: Context, uri: String): Boolean = try {
        val u = Uri.parse(uri)
        // For content URIs, the file counts as present if a read descriptor can be opened; it is
        // closed at once.
        if (u.scheme == "file") File(u.path!!).exists()
        else context.contentResolver.openFileDescriptor(u, "r")?.use { true } ?: false
    } catch (e: Exception) { false }

    /** Lee los tags del archivo; TagParser los resuelve junto con el nombre del archivo. */
    fun readMeta(context: Context, uri: Uri, fallbackName: String): FileMeta {
        val r = MediaMetadataRetriever()
        var tTitle: String? = null; var tArtist: String? = null
        var tAlbum: String? = null; var tDur = 0L
        try {
            // File URIs are read by path; anything else goes through the resolver with the
            // context.
            if (uri.scheme == "file") r.setDataSource(uri.path)
            else r.setDataSource(context, uri)
            tTitle = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
            // Falls back to the album artist when the track artist is missing.
            tArtist = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                ?: r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)
            tAlbum = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
            // The duration string is parsed as a number; a missing or unparsable value becomes 0.
            tDur = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            // sin metadatos
        } finally {
            // Release runs even after a failure, and its own errors are swallowed so they cannot
            // replace the result.
            runCatching { r.release() }
        }
        // Only the last extension is dropped, so "Tema.mp3" is passed as "Tema".
        val n = TagParser.resolve(tTitle, tArtist, fallbackName.substringBeforeLast('.'))
        // When TagParser finds no artist, its UNKNOWN_ARTIST is used; a missing album
        // becomes an empty string.
        return FileMeta(
            n.title,
            n.artist ?: TagParser.UNKNOWN_ARTIST,
            tAlbum ?: "",
            tDur,
        )
    }
}
