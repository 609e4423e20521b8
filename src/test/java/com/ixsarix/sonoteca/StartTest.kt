/*
 * Start-up flow test. While signed out, the login screen shows. After signIn against the local
 * account server, the home screen appears. Then the Descargar and Biblioteca destinations each
 * show their own content, and system back returns to home.
 */
package com.ixsarix.sonoteca

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ixsarix.sonoteca.account.signIn
import com.ixsarix.sonoteca.stubs.AccountServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Starting the server and resetting the factory in the field initializer puts both before the
     * compose rule launches the activity.
     */
    private val server = AccountServer(8765).also { hostFreshViewModels() }
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.close()

    @Test fun signedOutShowsLoginThenSigningInShowsOnlineAndTheDestinationsSwitch() {
        compose.onNodeWithText("Iniciar sesión").assertIsDisplayed()
        signIn(ApplicationProvider.getApplicationContext<SonotecaApp>().container.account)
        // Sign-in lands through coroutines on the main looper, so runUntil keeps that looper
        // running and polls for the home greeting.
        assertTrue(runUntil { compose.onAllNodesWithText("¿Qué quieres escuchar?").fetchSemanticsNodes().isNotEmpty() })
        compose.onNodeWithText("Descargar").performClick()
        compose.onNodeWithText("Pega un link de YouTube: una canción, un video o una playlist entera.").assertIsDisplayed()
        compose.onNodeWithText("Biblioteca").performClick()
        compose.onNodeWithText("Historial").assertIsDisplayed()
        // Back is sent through the activity's OnBackPressedDispatcher, as a system back would be.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("¿Qué quieres escuchar?").assertIsDisplayed()
    }
}
