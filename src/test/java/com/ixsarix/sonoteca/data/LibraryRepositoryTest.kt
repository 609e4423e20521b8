/*
 * Runs `LibraryRepository` on Robolectric against a real `SonotecaDb` and the app's external files
 * folder. Tests write placeholder media files into the Sonoteca/Música folder, rescan, and check
 * songs, videos, stats, playlists and history through the repository's flows. Each flow is read
 * once with `first()`, so an assertion sees the state left by the preceding suspend call. The
 * database is closed after every test.
 */
package com.ixsarix.sonoteca.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = SonotecaDb.create(context)
    private val repo = LibraryRepository(context, db, Settings(context))
    private val folder = File(context.getExternalFilesDir(null), "Sonoteca/Música")

    @After fun close() = db.close()

    /**
     * Each file is 16 zero bytes and carries no tags, so names come from the file name and
     * durations stay 0; parent folders are created as needed.
     */
    private fun file(name: String) = File(folder, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(16)) }

    @Test fun aRescanAddsTheFolderSongsWithParsedTagsAndDropsVanishedFiles() = runBlocking {
        file("Artista - Canción.mp3")
        val gone = file("Otro Grupo - Tema Dos.m4a")
        file("clip.mp4")
        file("notas.txt")

        // Two audio files and one video are added and the text file is skipped; `SyncResult` holds
        // the added count, then the removed count.
        assertEquals(SyncResult(3, 0), repo.syncSonoteca())
        val songs = repo.songs.first()
        assertEquals(setOf("Artista" to "Canción", "Otro Grupo" to "Tema Dos"), songs.map { it.artist to it.title }.toSet())
        // A video name with no dash gets the placeholder artist.
        assertEquals(listOf("clip" to "Artista desconocido"), repo.videos.first().map { it.title to it.artist })
        // Stats count only the two songs, with 0 seconds for the empty files.
        assertEquals(LibraryStats(songs = 2, seconds = 0, artists = 2), repo.statsFlow.first())

        // A rescan with nothing changed adds nothing, so files already indexed are not duplicated.
        assertEquals(SyncResult(0, 0), repo.syncSonoteca())
        gone.delete()
        // Deleting the file on disk is enough for the next scan to drop its song.
        assertEquals(SyncResult(0, 1), repo.syncSonoteca())
        assertEquals(listOf("Canción"), repo.songs.first().map { it.title })
    }

    @Test fun playlistsSkipSongsAlreadyInThemAndFollowEdits() = runBlocking {
        file("A - Uno.mp3"); file("B - Dos.mp3"); file("C - Tres.mp3")
        repo.syncSonoteca()
        val ids = repo.songs.first().associate { it.title to it.id }
        val (a, b, c) = listOf(ids["Uno"]!!, ids["Dos"]!!, ids["Tres"]!!)
        // A blank name is accepted here; the playlist is renamed later.
        val id = repo.createPlaylist("  ", listOf(a))
        // `a` is already in the playlist, so only `b` counts; next, `b` is present and the
        // repeated `c` is added once.
        assertEquals(1, repo.addToPlaylist(id, listOf(a, b)))
        assertEquals(1, repo.addToPlaylist(id, listOf(b, c, c)))
        assertEquals(listOf(a, b, c), repo.playlistSongs(id).first().map { it.id })
        repo.renamePlaylist(id, "Fiesta")
        // A name that already exists returns that playlist's id instead of creating another.
        assertEquals(id, repo.findOrCreatePlaylist("Fiesta"))
        assertEquals(listOf("Fiesta" to 3), repo.playlists.first().map { it.name to it.count })

        val song = repo.song(b)!!
        // Deleting with `deleteFile` removes the file as well, and the song also leaves the
        // playlist.
        assertTrue(repo.delete(song, deleteFile = true))
        assertFalse(File(folder, "B - Dos.mp3").exists())
        repo.removeFromPlaylist(id, a)
        assertEquals(listOf(c), repo.playlistSongs(id).first().map { it.id })
        repo.deletePlaylist(id)
        assertTrue(repo.playlists.first().isEmpty())
    }

    @Test fun historyRecordsMergesRepeatsAndClears() = runBlocking {
        // An online song's id comes from `Song.onlineId`; history keys it by its video id and
        // stores no song id for it.
        val online = Song(id = Song.onlineId("abc"), uri = "u", title = "T", artist = "A", youtubeId = "abc")
        val local = Song(id = 7, uri = "f", title = "L", artist = "B")
        repo.recordHistory(online)
        repo.recordHistory(online)
        repo.recordHistory(local)
        // Two plays of the online song in a row merge into one entry, and the newest entry comes
        // first.
        val h = repo.history.first()
        assertEquals(listOf("lib:7", "yt:abc"), h.map { it.key })
        assertEquals(listOf(7L, null), h.map { it.songId })
        repo.removeFromHistory("lib:7")
        assertEquals(listOf("yt:abc"), repo.history.first().map { it.key })
        repo.clearHistory()
        assertTrue(repo.history.first().isEmpty())
    }
}
