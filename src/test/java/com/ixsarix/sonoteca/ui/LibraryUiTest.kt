/*
 * Exercises the library screens on a wide Robolectric window after a rescan that finds two WAV
 * files. The rescan helper writes two files into the app's Sonoteca/Música folder, runs Revisar
 * carpeta Sonoteca from Ajustes, waits for two songs in the view model and returns to Biblioteca,
 * and every test calls it first. The tests then cover tapping a song to play, creating, filling
 * and renaming a playlist, editing a song's data and removing a history entry. Each result is
 * checked against view model, engine or library state rather than the screen.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import com.ixsarix.sonoteca.AppRule
import com.ixsarix.sonoteca.player.SONG_SECONDS
import com.ixsarix.sonoteca.player.wav
import com.ixsarix.sonoteca.runUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class LibraryUiTest {
    @get:Rule val rule = AppRule()
    private val compose get() = rule.compose

    private fun rescan() {
        // Each file is SONG_SECONDS long, and the tests later expect the titles Uno and Dos, the
        // part of each name after the dash.
        listOf("Grupo - Uno", "Grupo - Dos").forEach { wav(File(rule.app.getExternalFilesDir(null), "Sonoteca/Música/$it.wav"), SONG_SECONDS) }
        compose.onNodeWithContentDescription("Ajustes").performClick()
        // The settings list is scrolled to the button first so that it is composed before the
        // click.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Revisar carpeta Sonoteca"))
        compose.onNodeWithText("Revisar carpeta Sonoteca").performClick()
        assertTrue(runUntil { rule.vm.songs.value.size == 2 })
        compose.onNodeWithText("Biblioteca").performClick()
    }

    @Test fun afterARescanTheSongsListShowsTheFolderAndATapPlays() {
        rescan()
        compose.onNodeWithText("Todas las canciones").performClick()
        compose.onNodeWithText("Dos").assertExists()
        compose.onNodeWithText("Uno").performClick()
        assertTrue(runUntil { rule.app.container.engine.state.value.current?.title == "Uno" })
    }

    @Test fun aPlaylistIsCreatedGetsASongAndIsRenamed() {
        rescan()
        // Limiting the match to a text field inside a dialog keeps any other text field on screen
        // from matching, and the same matcher serves both the create and the rename dialogs.
        val field = hasSetTextAction() and hasAnyAncestor(isDialog())
        compose.onNodeWithContentDescription("Nueva playlist").performClick()
        compose.onNode(field).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("Fiesta")) }
        compose.onNodeWithText("Crear").performClick()
        assertTrue(runUntil { rule.vm.playlists.value.singleOrNull()?.name == "Fiesta" })
        compose.onNodeWithText("Todas las canciones").performClick()
        // Every song row has its own Más opciones button, so the first one is taken.
        compose.onAllNodesWithContentDescription("Más opciones").onFirst().performClick()
        compose.onNodeWithText("Agregar a playlist").performClick()
        // Fiesta is also shown in the library behind the dialog, so the match is kept to the
        // dialog's entry.
        compose.onNode(hasText("Fiesta") and hasAnyAncestor(isDialog())).performClick()
        assertTrue(runUntil { rule.vm.playlists.value.singleOrNull()?.count == 1 })
        compose.onNodeWithText("Fiesta").performClick()
        compose.onNodeWithContentDescription("Renombrar").performClick()
        compose.onNode(field).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("Fiesta de sábado")) }
        compose.onNodeWithText("Guardar").performClick()
        assertTrue(runUntil { rule.vm.playlists.value.singleOrNull()?.name == "Fiesta de sábado" })
    }

    @Test fun editarDatosSavesANewTitleAndArtist() {
        rescan()
        compose.onNodeWithText("Todas las canciones").performClick()
        compose.onAllNodesWithContentDescription("Más opciones").onFirst().performClick()
        compose.onNodeWithText("Editar datos").performClick()
        val fields = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // Fields are taken by order, title then artist, and the padded title is expected to be
        // saved as Tres without the spaces.
        fields[0].performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(" Tres ")) }
        fields[1].performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("Otro Grupo")) }
        compose.onNodeWithText("Guardar").performClick()
        assertTrue(runUntil { rule.vm.songs.value.any { it.title == "Tres" && it.artist == "Otro Grupo" } })
    }

    @Test fun aHistoryEntryIsRemoved() {
        rescan()
        compose.onNodeWithText("Todas las canciones").performClick()
        compose.onNodeWithText("Uno").performClick()
        // On each poll the history flow's first value is read through runBlocking until the play
        // has been recorded.
        assertTrue(runUntil { runBlocking { rule.app.container.library.history.first() }.isNotEmpty() })
        // Playback is stopped on the UI thread, and the test then waits until the view model's
        // history matches the library's so that the snapshot taken next is current.
        rule.compose.runOnUiThread { rule.app.container.engine.stop() }
        assertTrue(runUntil { rule.vm.history.value == runBlocking { rule.app.container.library.history.first() } })
        val entries = rule.vm.history.value
        compose.onNodeWithText("Historial").performClick()
        compose.onAllNodesWithContentDescription("Más opciones").onFirst().performClick()
        compose.onNodeWithText("Quitar del historial").performClick()
        // Removal takes the item away: every play of it, on any day.
        assertTrue(runUntil { runBlocking { rule.app.container.library.history.first() }.none { it.key == entries[0].key } })
    }
}
