/*
 * Covers settings actions on a wide Robolectric window, each reached by the open helper, which
 * taps Ajustes, scrolls the settings list to the given text and taps it. The tests check the theme
 * choice in SonoColors and in the stored settings, signing out, the support pitch on the free
 * plan, and an update answer set on rule.accounts. They also check that a premium certificate
 * closes the purchase dialog when the activity resumes.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import com.ixsarix.sonoteca.AppRule
import com.ixsarix.sonoteca.TestSigner
import com.ixsarix.sonoteca.runUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class SettingsUiTest {
    @get:Rule val rule = AppRule()
    private val compose get() = rule.compose

    private fun open(text: String) {
        compose.onNodeWithContentDescription("Ajustes").performClick()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    @Test fun theThemePickedChangesTheColoursAndIsKept() {
        open("Océano")
        // Océano is expected at index 1 in both the live colours and the saved setting, with the
        // accent taken from sonoThemes[1].
        assertEquals(1, SonoColors.themeIndex)
        assertEquals(1, rule.app.container.settings.theme)
        assertEquals(sonoThemes[1].accent, SonoColors.accent)
    }

    @Test fun signingOutReturnsToTheLoginScreen() {
        open("Cerrar sesión")
        // onAllNodes with fetchSemanticsNodes returns an empty list rather than failing while the
        // login screen is not yet shown.
        assertTrue(runUntil { compose.onAllNodes(hasText("Iniciar sesión")).fetchSemanticsNodes().isNotEmpty() })
    }

    @Test fun onTheFreePlanSupportShowsThePremiumPitch() {
        open("Ver ayuda")
        compose.onNodeWithText("El soporte directo es parte de Premium").assertExists()
        compose.onNodeWithText("Ver Premium").assertExists()
    }

    @Test fun checkingForAnUpdateShowsTheStandInsAnswer() {
        // rule.accounts answers the update check with this JSON, whose digest field is 64 hex
        // characters long.
        rule.accounts.latest = """{"update":true,"version":"0.5.0","notes":"Listas más rápidas","download_url":"https://descargas.example/sonoteca.apk","sha256":"${"cd".repeat(32)}","size":99}"""
        open("Buscar actualización")
        assertTrue(runUntil { compose.onAllNodes(hasText("Sonoteca 0.5.0")).fetchSemanticsNodes().isNotEmpty() })
        compose.onNodeWithText("Listas más rápidas").assertExists()
    }

    @Test fun aPremiumCertificateArrivingWhileAPaymentIsAwaitedClosesThePurchaseDialog() {
        compose.runOnUiThread { rule.vm.showUpgrade() }
        // Robolectric lays the full-width dialog's window out at no size, so the click goes by its action.
        compose.onNodeWithText("Quiero Premium por S/ 5").performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(runUntil { rule.vm.awaitingPayment })
        val signer = TestSigner()
        rule.accounts.jwks = signer.jwks
        // The certificate expires an hour after now, counted in epoch seconds.
        rule.accounts.certificate = { signer.premium(rule.accounts.url, exp = System.currentTimeMillis() / 1000 + 3600) }
        // Moving the activity to STARTED and back to RESUMED is expected to fetch the new
        // certificate and close the upgrade dialog.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        assertTrue(runUntil { !rule.vm.upgradeOpen })
        assertTrue(rule.app.container.account.entitlement.value.isPremium)
    }
}
