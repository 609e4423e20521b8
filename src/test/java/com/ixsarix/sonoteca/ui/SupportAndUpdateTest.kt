/*
 * Tests the support and update flows on the view model without any UI, against a local
 * AccountServer on port 8765 that is closed after each test. Premium is set up by giving the
 * server a signer's key set and an hour-long premium certificate, then refreshing the account. A
 * support report either reaches the server or waits in the outbox until a new AppViewModel resends
 * it. Update answers come from the server's latest JSON, and the updater is checked to refuse a
 * download from another host.
 */
package com.ixsarix.sonoteca.ui

import androidx.test.core.app.ApplicationProvider
import com.ixsarix.sonoteca.SonotecaApp
import com.ixsarix.sonoteca.TestSigner
import com.ixsarix.sonoteca.account.signIn
import com.ixsarix.sonoteca.core.auth.UpdateInfo
import com.ixsarix.sonoteca.core.support.SupportCategory
import com.ixsarix.sonoteca.hostOnline
import com.ixsarix.sonoteca.runUntil
import com.ixsarix.sonoteca.stubs.AccountServer
import com.ixsarix.sonoteca.update.UpdateStep
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportAndUpdateTest {
    private val server = AccountServer(8765)
    private val app = ApplicationProvider.getApplicationContext<SonotecaApp>()
    private val c = app.container
    /**
     * Seconds since the epoch, the unit used for the certificate's exp.
     */
    private val now get() = System.currentTimeMillis() / 1000

    @After fun stop() = server.close()

    private fun premium() {
        val signer = TestSigner()
        server.jwks = signer.jwks
        server.certificate = { signer.premium(server.url, exp = now + 3600) }
        runBlocking { c.account.refresh() }
    }

    @Test fun aPremiumReportReachesTheServerOrWaitsInTheOutboxAndIsResent() {
        hostOnline(app)
        signIn(c.account)
        premium()
        val vm = AppViewModel(app)
        var sent = 0
        vm.sendSupport(SupportCategory.DESCARGAS, "La descarga se queda en el 80%", attach = true) { sent++ }
        assertTrue(runUntil { server.reports.size == 1 })
        // With attach set, the report that is sent carries a diagnostics field.
        assertTrue(server.reports[0].contains("\"diagnostics\""))

        server.supportAvailable = false
        vm.sendSupport(SupportCategory.OTRO, "No suena la segunda canción", attach = false) { sent++ }
        // The callback still runs while support is unavailable, and the report is kept as one
        // pending outbox entry.
        assertTrue(runUntil { sent == 2 })
        assertEquals(1, c.supportOutbox.pending().size)
        server.supportAvailable = true
        AppViewModel(app) // the next start resends what is pending
        assertTrue(runUntil { server.reports.size == 2 && c.supportOutbox.pending().isEmpty() })
    }

    @Test fun theFreePlanNeverReachesTheSupportEndpoint() {
        hostOnline(app)
        signIn(c.account)
        val vm = AppViewModel(app)
        vm.sendSupport(SupportCategory.CUENTA, "Quiero ayuda con mi cuenta", attach = false) {}
        assertTrue(runUntil { vm.upgradeOpen })
        assertEquals("Ayuda y soporte directo con Premium", vm.upgradeReason)
        // On the free plan the request ends in the upgrade prompt, and nothing is sent to the
        // server.
        assertTrue(server.reports.isEmpty())
    }

    @Test fun aNewVersionBecomesTheUpdateShownAtTheStartAndAnOffHostDownloadIsRefused() {
        hostOnline(app)
        val sha = "ab".repeat(32)
        server.latest = """{"update":true,"version":"0.4.0","notes":"Mejoras","download_url":"https://descargas.example/sonoteca.apk","sha256":"$sha","size":1234}"""
        val vm = AppViewModel(app)
        assertTrue(runUntil { vm.update != null })
        assertEquals(UpdateInfo("0.4.0", "Mejoras", "https://descargas.example/sonoteca.apk", false, sha, 1234), vm.update!!.info)

        // This is the same update, but its download is on a host other than the one announced, and
        // the run is expected to end in UpdateStep.Failed.
        runBlocking { c.updater.run(UpdateInfo("0.4.0", null, "https://otro.example/sonoteca.apk", false, sha, 1234)) }
        assertTrue(c.updater.step.value is UpdateStep.Failed)
    }
}
