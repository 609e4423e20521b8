/*
 * Start command run through the test runner. Two local test servers run for the class, the device
 * is marked online with the fake media store, and MainActivity composes with native graphics. The
 * screen is then saved twice: as a PNG drawn from the window's decor view, and as a text dump. The
 * dump lists each semantics node's text and its content description in brackets, depth first in
 * tree order.
 */
package com.ixsarix.sonoteca

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.ixsarix.sonoteca.stubs.AccountServer
import com.ixsarix.sonoteca.stubs.YouTubeServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (host side, not a test of the suite): Robolectric stands for the
 * device, the account and YouTube stand-ins run on 127.0.0.1, MainActivity starts and composes, and
 * what the screen shows is written to target/start/screen.png and target/start/screen.txt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        private lateinit var accounts: AccountServer
        private lateinit var youtube: YouTubeServer
        /**
         * The servers are created once per class and closed in stop, so they live for the whole
         * test.
         */
        @BeforeClass @JvmStatic fun standIns() { accounts = AccountServer(8765); youtube = YouTubeServer() }
        @AfterClass @JvmStatic fun stop() { accounts.close(); youtube.close() }
    }

    /**
     * hostOnline and hostMediaStore run while the rule is built, before it launches the activity,
     * so the app sees a network and the media provider from its first composition.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>().also {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<SonotecaApp>()
        hostOnline(app)
        hostMediaStore()
    }

    @Test fun start() {
        // Lets composition and layout settle, so the view has a size and content before it is
        // drawn.
        compose.waitForIdle()
        val out = File("target/start").apply { mkdirs() }
        compose.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            // Under NATIVE graphics mode, view.draw renders real pixels into the bitmap.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality argument of 100 has no effect.
            File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val lines = mutableListOf<String>()
        // Recurses through the tree, parents before children, appending text first and then the
        // content description.
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { lines += "[$it]" }
            n.children.forEach(::walk)
        }
        // The unmerged tree keeps texts inside merged nodes as separate entries.
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        File(out, "screen.txt").writeText(lines.joinToString("\n") + "\n")
        println("Screen written to ${out.absolutePath}/screen.png and screen.txt:\n" + lines.joinToString("\n"))
    }
}
