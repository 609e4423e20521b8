/*
 * Checks `OnlineSource` against a local `YouTubeServer` stub started once for the class. It covers
 * search under each filter, playlist and related listings, playable audio and video URLs,
 * thumbnail URLs, and parsing of the stored history TSV. Results come from the stub's fixed
 * catalogue, so ids, titles and counts are exact.
 */
package com.ixsarix.sonoteca.online

import com.ixsarix.sonoteca.stubs.YouTubeServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URL

class OnlineSourceTest {
    companion object {
        private lateinit var youtube: YouTubeServer
        @BeforeClass @JvmStatic fun start() { youtube = YouTubeServer() }
        @AfterClass @JvmStatic fun stop() = youtube.close()
    }

    @Test fun searchReturnsTheMatchingItemsAndTheFilterChangesThem() = runBlocking {
        // The query is trimmed before matching, the songs filter leaves out videos and playlists,
        // and each result carries a watch URL built from its id.
        val songs = OnlineSource.search("  marina ", OnlineFilter.SONGS)
        assertEquals(listOf("Luz de Cusco", "Noche en Barranco").map { "Marina Quispe - $it" }, songs.map { it.title })
        assertTrue(songs.none { it.isVideo || it.isPlaylist })
        assertEquals("https://www.youtube.com/watch?v=marinaLuz", songs[0].url)

        val videos = OnlineSource.search("viento", OnlineFilter.VIDEOS)
        assertEquals(listOf("andesVientoV"), videos.map { it.id })
        assertTrue(videos.single().isVideo)
        // The same query under the songs filter returns a different item, whose channel is
        // checked.
        assertEquals("Los Andes Eléctricos", OnlineSource.search("viento", OnlineFilter.SONGS).single().channel)

        val lists = OnlineSource.search("marina", OnlineFilter.PLAYLISTS)
        // Playlist results carry their item count.
        assertEquals(listOf("PLmarina" to 2L), lists.map { it.id to it.count })
        assertTrue(lists.single().isPlaylist)
    }

    @Test fun aPlaylistListsItsItemsAndAnItemItsRelated() = runBlocking {
        assertEquals(listOf("andesViento", "pacificoOlas", "andesVientoV"), OnlineSource.playlist("https://www.youtube.com/playlist?list=PLrockandino").map { it.id })
        val related = OnlineSource.related("https://www.youtube.com/watch?v=andesViento")
        assertEquals(listOf("andesVientoV", "pacificoOlas"), related.songs.map { it.id })
        assertEquals(listOf("PLrockandino"), related.playlists.map { it.id })
    }

    @Test fun theAudioAndVideoUrlsOfAnItemAnswerWithItsMedia() = runBlocking {
        val watch = "https://www.youtube.com/watch?v=marinaNoche"
        // Each URL is fetched over HTTP and must answer 200 with the matching content type and
        // more than 1000 bytes.
        for ((url, type) in listOf(OnlineSource.audioUrl(watch, fresh = true) to "audio/mp4", OnlineSource.videoUrl(watch) to "video/mp4")) {
            val c = URL(url).openConnection() as HttpURLConnection
            assertEquals(200, c.responseCode)
            assertEquals(type, c.contentType)
            assertTrue(c.inputStream.readBytes().size > 1000)
        }
        // Thumbnails point at the stub's own address.
        assertEquals("${youtube.url}/thumb/marinaNoche.png", OnlineSource.thumbFor("marinaNoche"))
    }

    @Test fun theOnlineHistoryIsReadBackFromItsTsv() {
        // Lines are tab-separated. A line with too few fields and an empty line are skipped, a
        // non-numeric number field becomes 0, an empty last field becomes an empty string, and the
        // watch URL is rebuilt from the id.
        val items = OnlineSource.parseHistory("abc\tTema\tGrupo\t95\thttp://t/1.png\nroto\tsolo\n\nxyz\tOtro\tB\tx\t")
        assertEquals(listOf(OnlineItem("abc", "https://www.youtube.com/watch?v=abc", "Tema", "Grupo", 95, "http://t/1.png"), OnlineItem("xyz", "https://www.youtube.com/watch?v=xyz", "Otro", "B", 0, "")), items)
    }
}
