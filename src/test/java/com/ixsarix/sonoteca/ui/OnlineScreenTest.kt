/*
 * Checks online search and playback on a phone-sized Robolectric window. The search helper types a
 * query, sends the keyboard action and waits until the view model has stopped loading and holds
 * results. The first two tests tap results and playlists on the screen, while the last two call
 * openOnlinePlaylist and playOnline on the view model directly and watch the engine's state.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.ixsarix.sonoteca.AppRule
import com.ixsarix.sonoteca.online.OnlineItem
import com.ixsarix.sonoteca.runUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OnlineScreenTest {
    @get:Rule val rule = AppRule()
    private val compose get() = rule.compose

    private fun search(q: String) {
        compose.onNode(hasSetTextAction()).performTextInput(q)
        compose.onNode(hasSetTextAction()).performImeAction()
        assertTrue(runUntil { !rule.vm.onLoading && rule.vm.onResults.isNotEmpty() })
    }

    @Test fun aSearchShowsTheStandInsMatchesAndATapPlaysOne() {
        search("marina")
        compose.onNodeWithText("Marina Quispe - Luz de Cusco").assertExists()
        compose.onNodeWithText("Marina Quispe - Noche en Barranco").performClick()
        assertTrue(runUntil { rule.app.container.engine.state.value.current?.youtubeId == "marinaNoche" })
        // A position above zero shows that playback is advancing, not only that it has started.
        assertTrue(runUntil { rule.app.container.engine.state.value.isPlaying && rule.app.container.engine.position() > 0 })
        // The queue holds the results in their listed order, so the tapped song sits second rather
        // than being moved to the front.
        assertEquals(listOf("marinaLuz", "marinaNoche"), rule.app.container.engine.state.value.queue.map { it.youtubeId })
    }

    @Test fun aFilterChangesTheResultsAndAPlaylistOpensAndPlays() {
        search("viento")
        compose.onNodeWithText("Los Andes Eléctricos - Viento del Sur").assertExists()
        compose.onNodeWithText("Playlists").performClick()
        assertTrue(runUntil { rule.vm.onResults.any { it.isPlaylist } })
        compose.onNodeWithText("Rock andino").performClick()
        assertTrue(runUntil { rule.vm.onPlaylistItems.size == 3 })
        compose.onNodeWithText("Trío Pacífico - Olas de Miraflores").performClick()
        assertTrue(runUntil { rule.app.container.engine.state.value.current?.youtubeId == "pacificoOlas" })
    }

    @Test fun aPlaylistLeftForAnotherWhileItLoadsNeitherFillsNorPlaysTheOther() {
        // Builds a playlist item whose id also serves as its title, with the other text fields
        // empty and the number zero.
        fun list(id: String) = OnlineItem(id, "https://www.youtube.com/playlist?list=$id", id, "", 0, "", isPlaylist = true)
        rule.vm.openOnlinePlaylist(list("PLmarina"), play = true)
        rule.vm.openOnlinePlaylist(list("PLrockandino"))
        assertTrue(runUntil { !rule.vm.onPlaylistLoading && rule.vm.onPlaylistItems.size == 3 })
        // runUntil returns false when the condition never holds within the limit, so this asserts
        // that nothing started playing during five seconds.
        assertFalse(runUntil(seconds = 5) { rule.app.container.engine.state.value.current != null })
        assertEquals(3, rule.vm.onPlaylistItems.size)
    }

    @Test fun anOnlineSongWhoseFreshLinkFailsTooIsSkipped() {
        search("marina")
        val missing = OnlineItem("perdida", "https://www.youtube.com/watch?v=perdida", "Perdida", "", 0, "")
        // The unplayable item is put at index 0 and playback starts there, so the engine is
        // expected to move on to the next entry, the first search result.
        rule.vm.playOnline(0, listOf(missing) + rule.vm.onResults)
        assertTrue(runUntil { rule.app.container.engine.state.value.current?.youtubeId == "marinaLuz" })
    }
}
