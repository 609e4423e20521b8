/*
 * Drives the download screen on a wide Robolectric window through Compose semantics. The analyse
 * helper opens Descargar, replaces the link field's text, taps Analizar and fails the test if the
 * view model's dlAnalysis stays null. Both tests start from it: one runs a playlist download
 * through to the library and its playlist, and the other checks that a locked quality opens the
 * upgrade prompt on the free plan.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import com.ixsarix.sonoteca.AppRule
import com.ixsarix.sonoteca.player.wav
import com.ixsarix.sonoteca.runUntil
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
class DownloadUiTest {
    @get:Rule val rule = AppRule()
    private val compose get() = rule.compose

    private fun analyse(link: String) {
        compose.onNodeWithText("Descargar").performClick()
        // The SetText action replaces the field's whole text with the link rather than typing into
        // it.
        compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(link)) }
        compose.onNodeWithText("Analizar").performClick()
        assertTrue(runUntil(90) { rule.vm.dlAnalysis != null })
    }

    @Test fun aPastedLinkIsAnalysedAndItsDownloadEndsInTheLibraryWithTheOwnedSongInItsPlaylist() {
        val owned = wav(File(rule.app.cacheDir, "Luz de Cusco.wav"), 2)
        // A song is put in the library beforehand as already downloaded from that watch link, so
        // the final checks expect it in the playlist beside the new download instead of a second
        // copy.
        runBlocking { rule.app.container.library.addDownloaded(owned, "https://www.youtube.com/watch?v=marinaLuz", "marinaLuz", false, null) }
        analyse("https://www.youtube.com/playlist?list=PLmarina")
        compose.onNodeWithText("Lo mejor de Marina Quispe").assertExists()
        // The results list is lazy, so it is scrolled to the track row and then to the quality
        // button before the button can be found and clicked.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Marina Quispe - Noche en Barranco"))
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Descargar MP3 · Media"))
        compose.onNodeWithText("Descargar MP3 · Media").performClick()
        assertTrue(runUntil { rule.app.container.downloads.state.value.running })
        compose.onNodeWithText("Cancelar descarga").assertExists()
        // Titles are compared as a set, so this checks which songs exist, not how many rows there
        // are.
        assertTrue(runUntil(180) { rule.vm.songs.value.map { it.title }.toSet() == setOf("Luz de Cusco", "Noche en Barranco") })
        // singleOrNull gives null unless exactly one playlist exists, so a second playlist also
        // fails this check.
        assertTrue(runUntil { rule.vm.playlists.value.singleOrNull()?.let { it.name == "Lo mejor de Marina Quispe" && it.count == 2 } == true })
    }

    @Test fun onTheFreePlanALockedQualityOpensTheUpgrade() {
        analyse("https://www.youtube.com/watch?v=pacificoOlas")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Máxima"))
        compose.onNodeWithText("Máxima").performClick()
        assertTrue(rule.vm.upgradeOpen)
        compose.onNodeWithText("“Máxima” (MP3 · 320 kbps, toda la calidad disponible) es Premium").assertExists()
    }
}
