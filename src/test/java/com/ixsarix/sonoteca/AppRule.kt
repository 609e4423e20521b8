/*
 * JUnit rule that brings the whole app up for UI tests, starting from the bottom layer. First,
 * local account and YouTube servers start, the view-model factory is reset, the device is marked
 * online, and the fake media store and playback service are installed. Then it signs in, launches
 * MainActivity and waits until the screen can take text input. The rule chain runs these steps in
 * that order and tears them down in reverse. Tests reach the screen through node, which polls
 * until a match exists, and through vm.
 */
package com.ixsarix.sonoteca

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.ixsarix.sonoteca.account.signIn
import com.ixsarix.sonoteca.stubs.AccountServer
import com.ixsarix.sonoteca.stubs.YouTubeServer
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule

/** The app as a user meets it: stand-ins up, the device online, MainActivity started and signed in. */
class AppRule : TestRule {
    val app: SonotecaApp = ApplicationProvider.getApplicationContext()
    val compose = createAndroidComposeRule<MainActivity>()
    lateinit var accounts: AccountServer
    private lateinit var youtube: YouTubeServer
    private var service: org.robolectric.android.controller.ServiceController<*>? = null

    private val standIns = object : ExternalResource() {
        override fun before() {
            accounts = AccountServer(8765)
            youtube = YouTubeServer()
            // Must run before the activity starts, so that the factory picks up this test's
            // Application.
            hostFreshViewModels()
            hostOnline(app)
            hostMediaStore()
            service = hostPlaybackService(app)
        }
        // Cleanup destroys the service first, then closes both servers.
        override fun after() { service?.destroy(); accounts.close(); youtube.close() }
    }
    private val signedIn = object : ExternalResource() {
        // Runs before compose launches the activity, so the first screen is already the signed-in
        // one.
        override fun before() = signIn(app.container.account)
    }

    private val settled = object : ExternalResource() {
        override fun before() {
            // Fails the setup if the account doesn't reach SignedIn within runUntil's default 60
            // seconds.
            check(runUntil { app.container.account.state.value == com.ixsarix.sonoteca.account.AccountState.SignedIn })
            // Up to 200 steps of 100 ms on the Compose clock, about 20 seconds of device time,
            // waiting for any text field; if none appears, setup carries on without failing.
            repeat(200) {
                if (compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()) return
                compose.mainClock.advanceTimeBy(100)
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
            }
        }
    }

    /**
     * standIns is outermost, so the servers outlive the activity and are closed only after it is
     * gone.
     */
    override fun apply(base: org.junit.runners.model.Statement, description: org.junit.runner.Description) =
        RuleChain.outerRule(standIns).around(signedIn).around(compose).around(settled).apply(base, description)

    /** Waits (running the main looper) for a node that [matcher] picks, then hands it on. */
    fun node(matcher: androidx.compose.ui.test.SemanticsMatcher): androidx.compose.ui.test.SemanticsNodeInteraction {
        // check throws IllegalStateException if nothing matches within 60 seconds.
        check(runUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() })
        return compose.onNode(matcher)
    }

    /**
     * Returns the AppViewModel held in the activity's ViewModelStore, creating one only if none
     * exists yet.
     */
    val vm get() = compose.activity.let { a -> androidx.lifecycle.ViewModelProvider(a)[com.ixsarix.sonoteca.ui.AppViewModel::class.java] }
}
