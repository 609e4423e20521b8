/*
 * Runs the real `PlaybackEngine` and `PlaybackService` on Robolectric, with generated silent WAV
 * files as the library. Helpers write the files and rescan the library. They then advance the main
 * looper in 20 ms steps while letting real time pass, because playback state arrives through
 * looper callbacks and the engine also reads the wall clock. Tests cover playing and history,
 * queue navigation, the sleep timer, crossfade volume, a session `MediaController` and the
 * inactivity prompt. The service is destroyed after each test.
 */
package com.ixsarix.sonoteca.player

import android.content.ComponentName
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.ixsarix.sonoteca.SonotecaApp
import com.ixsarix.sonoteca.hostPlaybackService
import com.ixsarix.sonoteca.core.player.RepeatMode
import com.ixsarix.sonoteca.data.Song
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

/**
 * How long the tests' library songs are: Robolectric's audio track takes the first minute or two of
 * a song at once, so a shorter song would end (and the queue move on) while a test acts.
 */
const val SONG_SECONDS = 600

/** A silent 16-bit mono 8 kHz WAV of [seconds]. */
fun wav(file: File, seconds: Int): File {
    // Sample bytes are 8000 samples a second times 2 bytes per mono sample, so 600 seconds gives
    // 9,600,000.
    val data = 8_000 * 2 * seconds
    file.parentFile!!.mkdirs()
    // Every multi-byte header field is written little-endian, lowest byte first, as WAV requires.
    RandomAccessFile(file, "rw").use { f ->
        fun i32(v: Int) = f.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
        fun i16(v: Int) = f.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        // The RIFF size counts the 36 header bytes after it plus the data. The fmt chunk is 16
        // bytes: PCM format 1, one channel, 8000 Hz, 16000 bytes a second, block align 2 and 16
        // bits.
        f.writeBytes("RIFF"); i32(36 + data); f.writeBytes("WAVEfmt "); i32(16); i16(1); i16(1); i32(8_000); i32(16_000); i16(2); i16(16)
        // All-zero samples are silence in signed 16-bit PCM.
        f.writeBytes("data"); i32(data); f.write(ByteArray(data))
    }
    return file
}

@RunWith(RobolectricTestRunner::class)
class PlaybackEngineTest {
    private val app = ApplicationProvider.getApplicationContext<SonotecaApp>()
    private val c = app.container
    private val engine = c.engine
    private val service = hostPlaybackService(app)

    @After fun stop() { service.destroy() }

    private fun idle(ms: Long) {
        // Each step advances the main looper by 20 ms and sleeps 1 ms of real time, so playback
        // threads outside the looper can progress.
        repeat((ms / 20).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(1) }
    }

    /** Lets the device run until [done] holds (two minutes of its time, at least a minute of real time). */
    private fun until(done: () -> Boolean): Boolean {
        // 6000 rounds of 20 ms make the two minutes of device time, and each round sleeps at least
        // 11 ms, about 66 s in all. The last check after the loop still counts a condition met on
        // the final step.
        repeat(6_000) { if (done()) return true; idle(20); Thread.sleep(10) }
        return done()
    }

    private fun library(vararg names: String): List<Song> = runBlocking {
        // The files go to the folder the library scans; sorting by title gives a fixed order.
        names.forEach { wav(File(app.getExternalFilesDir(null), "Sonoteca/Música/$it.wav"), SONG_SECONDS) }
        c.library.syncSonoteca()
        c.library.songs.first().sortedBy { it.title }
    }

    @Test fun aLocalSongPlaysItsPositionAdvancesAndItLandsInTheHistory() {
        val songs = library("Grupo - Uno")
        engine.playSongs(songs, 0)
        // A position above zero shows playback actually advanced, not just that it was requested.
        assertTrue(until { engine.state.value.isPlaying && engine.position() > 0 })
        assertEquals("Uno", engine.state.value.current?.title)
        // History is written in the background, so it is polled as well.
        assertTrue(until { runBlocking { c.library.history.first() }.map { it.title } == listOf("Uno") })
    }

    @Test fun nextPreviousShuffleAndRepeatFollowTheQueue() {
        // Sorting by title would put Dos, Tres, Uno; re-sorting by artist puts the queue in A, B,
        // C order.
        val songs = library("A - Uno", "B - Dos", "C - Tres").sortedBy { it.artist }
        engine.playSongs(songs, 0)
        // Next and previous update the state at once, so no polling is needed.
        engine.next()
        assertEquals("Dos", engine.state.value.current?.title)
        engine.previous()
        assertEquals("Uno", engine.state.value.current?.title)
        engine.toggleShuffle()
        // Shuffling puts the current song at index 0, as `PlayQueue` does.
        assertTrue(engine.state.value.shuffle && engine.state.value.queueIndex == 0)
        assertEquals("Uno", engine.state.value.current?.title)
        engine.toggleShuffle()
        engine.cycleRepeat()
        assertEquals(RepeatMode.ALL, engine.state.value.repeat)
        engine.jumpTo(2)
        engine.next()
        assertEquals("Uno", engine.state.value.current?.title)
        // The repeat mode is also saved to settings under its enum name.
        assertEquals("ALL", c.settings.repeat)
    }

    @Test fun theSleepTimerStopsPlaybackAtItsTime() {
        engine.playSongs(library("Grupo - Uno"), 0)
        assertTrue(until { engine.state.value.isPlaying })
        // `idle(2_000)` advances two seconds of looper time but much less wall time, so this
        // wall-clock timer is still pending afterwards.
        val timer = SleepTimer.At(System.currentTimeMillis() + 3_000)
        engine.setSleepTimer(timer)
        idle(2_000)
        assertEquals(timer, engine.state.value.sleep)
        // When the timer fires, the sleep setting clears, playback stops and a message is posted.
        assertTrue(until { engine.state.value.sleep == null })
        assertFalse(engine.state.value.isPlaying)
        assertEquals("Temporizador: música detenida", engine.state.value.message)
    }

    @Test fun withCrossfadeASongStartedUnderASleepTimerReachesTheSetVolume() {
        engine.crossfade = true
        // A sleep timer half an hour away is set first; the song must still fade up to the volume
        // in settings.
        engine.setSleepTimer(SleepTimer.At(System.currentTimeMillis() + 30 * 60_000))
        engine.playSongs(library("Grupo - Uno"), 0)
        // Past two seconds in, the fade-in has had time to run.
        assertTrue(until { engine.state.value.isPlaying && engine.position() > 2_000 })
        assertTrue(until { engine.player.volume == c.settings.volume })
    }

    @Test fun aControllerOfTheSessionSeesNextAndPreviousAndItsNextMovesTheQueue() {
        // Connects to the service through its session token, as an outside client would.
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        assertTrue(until { future.isDone })
        val controller = future.get()
        engine.playSongs(library("A - Uno", "B - Dos"), 0)
        assertTrue(until { engine.state.value.isPlaying })
        controller.pause()
        // The session shows one media item even with two songs queued, and a pause through the
        // controller reaches the engine's player.
        assertTrue(until { controller.mediaItemCount == 1 && !engine.player.playWhenReady })
        // Next and previous are still offered with a single item, so the controller can move the
        // engine's own queue.
        assertTrue(controller.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT) && controller.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS))
        // The pause may land on either song, so the expected index is derived from the current
        // one: with two songs, `1 - paused` is the other.
        val paused = engine.state.value.queueIndex
        controller.seekToNext()
        assertTrue(until { engine.state.value.queueIndex == 1 - paused })
        controller.release()
    }

    @Test fun afterTheChosenMinutesWithoutActivityThePromptAppearsAndContinueResumes() {
        // One minute without activity is enough for the prompt.
        c.settings.stillThereMinutes = 1
        engine.playSongs(library("Grupo - Uno"), 0)
        assertTrue(until { engine.state.value.isPlaying })
        // A short run of device time shows no prompt yet.
        idle(5_000)
        assertFalse(engine.state.value.stillThere)
        // A minute and a bit without touching anything (the engine reads the wall clock), then the
        // song ends by itself.
        PlaybackEngine::class.java.getDeclaredField("lastActivity").apply { isAccessible = true }
            .setLong(engine, System.currentTimeMillis() - 61_000)
        // Seeking to 300 ms before the end lets the song finish by itself; the prompt appears at
        // that transition and playback pauses.
        engine.seekTo(engine.duration() - 300)
        assertTrue(until { engine.state.value.stillThere })
        assertFalse(engine.state.value.isPlaying)
        // Continuing clears the prompt and resumes playback.
        engine.continueAfterBreak()
        assertTrue(until { engine.state.value.isPlaying })
        assertFalse(engine.state.value.stillThere)
    }
}
