/*
 * Exercises the download manager end to end on Robolectric. It uses a local `YouTubeServer` stub
 * started once for the class and the app container's real library, and `hostMediaStore()` runs
 * when the container is taken. The tests cover analysing playlist and single links, an audio and a
 * video download that land in the library, and the free plan's quality lock and daily cap.
 * Downloads run in the background, so tests wait on the state flow until it stops running before
 * reading item status.
 */
package com.ixsarix.sonoteca.download

import androidx.test.core.app.ApplicationProvider
import com.ixsarix.sonoteca.SonotecaApp
import com.ixsarix.sonoteca.core.plan.Features
import com.ixsarix.sonoteca.core.plan.LimitReason
import com.ixsarix.sonoteca.core.plan.MediaKind
import com.ixsarix.sonoteca.core.plan.Qualities
import com.ixsarix.sonoteca.data.Storage
import com.ixsarix.sonoteca.hostMediaStore
import com.ixsarix.sonoteca.stubs.YouTubeServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    companion object {
        private lateinit var youtube: YouTubeServer
        @BeforeClass @JvmStatic fun start() { youtube = YouTubeServer() }
        @AfterClass @JvmStatic fun stop() = youtube.close()
    }

    private val c = ApplicationProvider.getApplicationContext<SonotecaApp>().container.also { hostMediaStore() }
    private val downloads = c.downloads

    /**
     * Builds an entry from an id alone: a watch URL for that id, the id as title, and fixed values
     * for the remaining fields.
     */
    private fun entry(id: String) = DlEntry(id, "https://www.youtube.com/watch?v=$id", id, "", 6, "")

    @Test fun analysingAPlaylistListsItsEntries() = runBlocking {
        val r = downloads.analyze("https://www.youtube.com/playlist?list=PLmarina") as AnalyzeResult.Ok
        assertEquals("Lo mejor de Marina Quispe", r.analysis.title)
        assertEquals(listOf("marinaLuz", "marinaNoche"), r.analysis.entries.map { it.id })
        assertEquals("Marina Quispe - Luz de Cusco", r.analysis.entries[0].title)
        val single = downloads.analyze("https://www.youtube.com/watch?v=pacificoOlas") as AnalyzeResult.Ok
        // A single video link gives no title and exactly one entry.
        assertEquals(null to listOf("pacificoOlas"), single.analysis.title to single.analysis.entries.map { it.id })
    }

    @Test fun anAudioDownloadLandsInTheLibraryAndItsPlaylist() = runBlocking {
        val started = downloads.start(listOf(entry("marinaNoche")), "Favoritas", MediaKind.AUDIO, "media", Features.FREE)
        // One item started, none already held, no limit reason, and 4 downloads left of the free
        // daily five.
        assertEquals(StartResult.Started(1, 0, null, 4), started)
        // Waits up to three minutes for the whole queue to finish.
        withTimeout(180_000) { downloads.state.first { !it.running } }
        assertEquals(ItemStatus.DONE, downloads.state.value.items["marinaNoche"]?.status)
        // yt-dlp took the artist off the title; Robolectric's device reads no tags back.
        val song = c.library.byYoutubeId("marinaNoche", video = false)!!
        assertEquals("Noche en Barranco", song.title)
        assertTrue(Storage.exists(ApplicationProvider.getApplicationContext(), song.uri))
        // The playlist named at start is created holding the downloaded song.
        val playlist = c.library.playlists.first().single()
        assertEquals("Favoritas" to 1, playlist.name to playlist.count)
        // Starting the same item again starts nothing and counts it as already held, so four
        // remain for the day.
        assertEquals(StartResult.Started(0, 1, null, 4), downloads.start(listOf(entry("marinaNoche")), null, MediaKind.AUDIO, "media", Features.FREE))
    }

    @Test fun aVideoDownloadLandsAmongTheVideos() = runBlocking {
        assertEquals(StartResult.Started(1, 0, null, 4), downloads.start(listOf(entry("andesVientoV")), null, MediaKind.VIDEO, "480", Features.FREE))
        withTimeout(180_000) { downloads.state.first { !it.running } }
        assertEquals(ItemStatus.DONE, downloads.state.value.items["andesVientoV"]?.status)
        assertEquals(true, c.library.byYoutubeId("andesVientoV", video = true)?.isVideo)
    }

    @Test fun theFreePlanRefusesALockedQualityAndTheSixthDownloadOfTheDay() = runBlocking {
        // A locked quality is refused before anything is queued.
        assertEquals(StartResult.Locked(Qualities.find(MediaKind.AUDIO, "maxima")!!), downloads.start(listOf(entry("a")), null, MediaKind.AUDIO, "maxima", Features.FREE))
        val six = (1..6).map { entry("x$it") }
        // With `playlistMaxItems` set to 0, the six entries are cut by the daily cap instead: five
        // start and none remain.
        assertEquals(StartResult.Started(5, 0, LimitReason.DAILY, 0), downloads.start(six, null, MediaKind.VIDEO, "480", Features.FREE.copy(playlistMaxItems = 0)))
        // Even after cancelling, the next request is refused, so the five started downloads count
        // against the day whether or not they finished.
        downloads.cancel()
        assertEquals(StartResult.Limited(LimitReason.DAILY), downloads.start(listOf(entry("y")), null, MediaKind.AUDIO, "media", Features.FREE))
    }
}
