/*
 * Tests the player bar, seek bar, queue panel, error skipping and equalizer lock on a wide
 * Robolectric window. Songs are written as files into the app's Sonoteca/Música folder, synced
 * through the view model and started with Reproducir on the Canciones tab. Most tests then wait
 * for steady playback before touching the controls, and they read the results from the engine's
 * state flow. Pausing first, as three tests do, keeps the current song fixed while the controls
 * act.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.ixsarix.sonoteca.AppRule
import com.ixsarix.sonoteca.player.SONG_SECONDS
import com.ixsarix.sonoteca.player.SleepTimer
import com.ixsarix.sonoteca.player.wav
import com.ixsarix.sonoteca.runUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class PlayerUiTest {
    @get:Rule val rule = AppRule()
    private val compose get() = rule.compose
    private val engine get() = rule.app.container.engine

    private fun music(name: String) = File(rule.app.getExternalFilesDir(null), "Sonoteca/Música/$name")

    /** Syncs the two files put in the Sonoteca folder and plays the Canciones tab. */
    private fun playTheTwoSongs() {
        rule.vm.sync()
        assertTrue(runUntil { rule.vm.songs.value.size == 2 })
        compose.onNodeWithText("Biblioteca").performClick()
        compose.onNodeWithText("Canciones").performClick()
        compose.onNodeWithText("Reproducir").performClick()
    }

    private fun playFromTheLibrary() {
        listOf("Grupo - Uno", "Grupo - Dos").forEach { wav(music("$it.wav"), SONG_SECONDS) }
        playTheTwoSongs()
        // Robolectric's audio track takes what it is given at once until the buffer runs dry, so
        // the test acts once playback has run steadily for a while.
        var steady = 0
        // steady counts consecutive polls that found the player playing, and a single poll that
        // finds it stopped resets the count to zero.
        assertTrue(runUntil { if (engine.player.isPlaying) steady++ else steady = 0; steady >= 50 })
    }

    @Test fun theBarPausesAndSkipsAndTheSleepTimerSetInItsDialogIsKept() {
        playFromTheLibrary()
        rule.node(hasContentDescription("Pausar")).performClick()
        assertTrue(runUntil { !engine.state.value.isPlaying })
        // The paused song's title is kept so that the skip can be checked by a change of title.
        val paused = engine.state.value.current!!.title
        compose.onNodeWithContentDescription("Siguiente").performClick()
        assertTrue(runUntil { engine.state.value.current!!.title != paused })

        compose.onNodeWithContentDescription("Temporizador de apagado").performClick()
        compose.onNodeWithText("En 30 minutos").performClick()
        // The assertion runs straight after the click, so the choice itself is expected to clear
        // the dialog's flag.
        assertFalse(rule.vm.sleepOpen)
        val timer = engine.state.value.sleep as SleepTimer.At
        // The range is 1,740,000 to 1,800,000 ms, which allows up to a minute between setting the
        // timer and this check.
        assertTrue(timer.epochMs - System.currentTimeMillis() in 29 * 60_000L..30 * 60_000L)
        compose.onNodeWithContentDescription("Temporizador de apagado").performClick()
        // Reopening the dialog must show the timer that is already set.
        compose.onNodeWithText("Se detiene en 30 min").assertExists()
    }

    @Test fun aSeekWhilePausedMovesTheBarsTimeToThePointChosen() {
        playFromTheLibrary()
        rule.node(hasContentDescription("Pausar")).performClick()
        assertTrue(runUntil { !engine.state.value.isPlaying })
        // The first node with a SetProgress action is taken as the seek bar, and setting it to
        // half way is expected to show 5:00 in the bar's time.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        assertTrue(runUntil { compose.onAllNodesWithText("5:00").fetchSemanticsNodes().isNotEmpty() })
    }

    @Test fun theQueuePanelsDownButtonMovesTheSongAndKeepsTheOnePlaying() {
        playFromTheLibrary()
        rule.node(hasContentDescription("Pausar")).performClick()
        assertTrue(runUntil { !engine.state.value.isPlaying })
        val before = engine.state.value
        compose.onNodeWithContentDescription("Cola de reproducción").performClick()
        compose.onAllNodesWithContentDescription("Bajar")[0].performClick()
        // With two songs, moving the first one down swaps them, so the new queue is the old one
        // reversed.
        assertTrue(runUntil { engine.state.value.queue == before.queue.reversed() })
        assertEquals(before.current, engine.state.value.current)
        // The current song stays current from its new slot, so the index flips between 0 and 1.
        assertEquals(1 - before.queueIndex, engine.state.value.queueIndex)
    }

    @Test fun aSongThatCannotPlayIsSkippedWithAToastAndTheMessageIsCleared() {
        wav(music("Grupo - Después.wav"), SONG_SECONDS)
        // This file has an audio extension but text content, and the test expects Antes to be
        // tried, to fail and to give way to Después.
        music("Grupo - Antes.mp3").writeText("no es audio")
        playTheTwoSongs()
        assertTrue(runUntil { ShadowToast.showedToast("No se pudo reproducir \u201cAntes\u201d. Pasamos a la siguiente") })
        assertEquals("Después", engine.state.value.current!!.title)
        // The engine's message is expected to be cleared once the toast has been shown.
        assertEquals(null, engine.state.value.message)
    }

    @Test fun theEqualizerOnTheFreePlanShowsItsLock() {
        playFromTheLibrary()
        compose.onNodeWithContentDescription("Ecualizador").performClick()
        compose.onNodeWithText("Premium").assertExists()
        compose.onNodeWithText("Ver planes").performClick()
        assertTrue(rule.vm.upgradeOpen)
        assertEquals("El ecualizador y el refuerzo de bajos son Premium", rule.vm.upgradeReason)
        // No Listo node is expected while the equalizer is locked.
        assertEquals(0, compose.onAllNodesWithText("Listo").fetchSemanticsNodes().size)
    }
}
