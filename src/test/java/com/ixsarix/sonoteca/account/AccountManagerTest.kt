/*
 * signIn plays the browser's part in login. It reads the login page from the account's login
 * intent, requests it without following redirects, and hands the Location header back as the
 * result intent's data. The tests drive AccountManager against the local account server. They
 * cover a full sign-in and logout, certificates signed by the served key against a foreign or
 * expired one, and a session the server ends.
 */
package com.ixsarix.sonoteca.account

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.ixsarix.sonoteca.TestSigner
import com.ixsarix.sonoteca.core.plan.Entitlement
import com.ixsarix.sonoteca.data.Settings
import com.ixsarix.sonoteca.stubs.AccountServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

/** Follows the login page as the browser would and hands the redirect back to the account. */
fun signIn(account: AccountManager) = runBlocking {
    // Both !! throw if the intent or its page extra is missing, failing the test at once.
    val page = account.loginIntent()!!.getStringExtra(LoginActivity.EXTRA_PAGE)!!
    val c = URL(page).openConnection() as HttpURLConnection
    // With redirects off, the first response's Location header is read, not followed.
    c.instanceFollowRedirects = false
    val redirect = c.getHeaderField("Location")
    account.handleLoginResult(Intent().setData(Uri.parse(redirect)))
}

@RunWith(RobolectricTestRunner::class)
class AccountManagerTest {
    private val server = AccountServer()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Settings is pointed at the local server, so every account call goes there.
     */
    private val account = AccountManager(context, Settings(context).apply { accountsUrl = server.url })
    /**
     * Seconds since the epoch, the unit the exp and iat claims use.
     */
    private val now get() = System.currentTimeMillis() / 1000

    @After fun stop() = server.close()

    @Test fun signInRoundTripEndsSignedInWithProfileOnTheFreePlan() = runBlocking {
        account.start()
        assertEquals(AccountState.SignedOut(), account.state.value)
        signIn(account)
        assertEquals(AccountState.SignedIn, account.state.value)
        assertEquals("Ana", account.profile.value?.firstName)
        assertFalse(account.entitlement.value.isPremium)
        assertEquals(Entitlement.Source.FREE_FALLBACK, account.entitlement.value.source)

        account.logout()
        assertEquals(AccountState.SignedOut(), account.state.value)
        // A new AccountManager built on fresh Settings also starts SignedOut, showing that logout
        // cleared what start would restore.
        val again = AccountManager(context, Settings(context))
        again.start()
        assertEquals(AccountState.SignedOut(), again.state.value)
    }

    @Test fun aTestSignedPremiumCertificateGivesPremiumAndForeignOrExpiredOnesDoNot() = runBlocking {
        val signer = TestSigner()
        server.jwks = signer.jwks
        signIn(account)
        // Signed by the key whose JWKS the server serves, and valid for one hour, so the refresh
        // grants premium with the equalizer.
        server.certificate = { signer.premium(server.url, exp = now + 3600) }
        account.refresh()
        assertTrue(account.entitlement.value.isPremium && account.entitlement.value.features.equalizer)

        // A new TestSigner has its own key, which is absent from the served JWKS, so the
        // certificate must not grant premium.
        server.certificate = { TestSigner().premium(server.url, exp = now + 3600) }
        account.refresh()
        assertFalse(account.entitlement.value.isPremium)

        // exp is one second in the past; the correct signature alone must not grant premium.
        server.certificate = { signer.premium(server.url, exp = now - 1, iat = now - 100) }
        account.refresh()
        assertFalse(account.entitlement.value.isPremium)
    }

    @Test fun aSessionTheServerEndsSignsTheUserOut() = runBlocking {
        signIn(account)
        // After the server ends the session, refresh must sign out and reset the entitlement to
        // FREE and the profile to null.
        server.endSessions()
        account.refresh()
        assertTrue(account.state.value is AccountState.SignedOut)
        assertEquals(Entitlement.FREE, account.entitlement.value)
        assertEquals(null, account.profile.value)
    }
}
