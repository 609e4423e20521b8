/*
 * Runs the app account and exposes sign-in state, verified plan and profile as StateFlows. Sign-in
 * goes through the browser: loginIntent stores a PKCE verifier and a state value, and
 * handleLoginResult reads and clears them, checks the returned state and exchanges the code.
 * refresh then reloads the plan and profile. In refresh, sendSupport and logout, an ended session
 * resets the plan to FREE, the profile to null and the state to SignedOut.
 */
package com.ixsarix.sonoteca.account

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ixsarix.sonoteca.R
import com.ixsarix.sonoteca.core.auth.JcConfig
import com.ixsarix.sonoteca.core.auth.JcCuentasClient
import com.ixsarix.sonoteca.core.auth.Profile
import com.ixsarix.sonoteca.core.auth.Reach
import com.ixsarix.sonoteca.core.auth.SecureStore
import com.ixsarix.sonoteca.core.auth.ServerException
import com.ixsarix.sonoteca.core.auth.SessionExpiredException
import com.ixsarix.sonoteca.core.auth.VersionCheck
import com.ixsarix.sonoteca.core.plan.Entitlement
import com.ixsarix.sonoteca.core.support.SupportReport
import com.ixsarix.sonoteca.core.support.SupportResult
import com.ixsarix.sonoteca.data.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * La cuenta de la app: inicio de sesión en el navegador (código OAuth con PKCE), sesión, perfil y
 * plan verificado. Los errores del servidor terminan en un [AccountState], nunca en un cierre.
 */
class AccountManager(context: Context, settings: Settings) {
    private val app = context.applicationContext
    /**
     * A non-empty accountsUrl from the settings overrides the URL bundled in the string resources.
     */
    private val config = JcConfig(
        baseUrl = settings.accountsUrl.ifEmpty { context.getString(R.string.accounts_url) },
        clientId = context.getString(R.string.accounts_client_id),
        appVersion = APP_VERSION,
    )
    private val store: SecureStore = PrefsSecureStore(context)
    private val client = JcCuentasClient(config, store)

    val serverUrl: String get() = config.base

    private val _state = MutableStateFlow<AccountState>(AccountState.Loading)
    val state: StateFlow<AccountState> = _state
    /**
     * The plan and profile start from the client's offline and cached copies, so observers have
     * values before start or refresh has run.
     */
    private val _entitlement = MutableStateFlow(client.offlineEntitlement())
    val entitlement: StateFlow<Entitlement> = _entitlement
    private val _profile = MutableStateFlow(client.cachedProfile())
    val profile: StateFlow<Profile?> = _profile

    /** Sesión guardada → se refresca; sin sesión → pantalla de inicio. */
    suspend fun start() {
        // SignedIn is published before refresh runs, so the UI can show the signed-in state while
        // the plan and profile load.
        if (client.isSignedIn) { _state.value = AccountState.SignedIn; refresh() }
        else _state.value = AccountState.SignedOut()
    }

    /** Abre la página de inicio de sesión del servidor (la respuesta vuelve por [LoginActivity]). */
    fun loginIntent(): Intent? {
        // 48 random bytes give a 64-character unpadded base64url verifier. The 16-byte state gives
        // 22 characters.
        val verifier = random(48)
        val state = random(16)
        // Both values are kept in the store rather than in fields, so handleLoginResult can read
        // them after the browser round trip.
        store.put(K_VERIFIER, verifier); store.put(K_STATE, state)
        // The S256 challenge is the unpadded base64url of the SHA-256 of the verifier's bytes. The
        // 32-byte digest gives 43 characters.
        val challenge = b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val url = Uri.parse("${config.base}/oauth/authorize").buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", config.clientId)
            .appendQueryParameter("redirect_uri", config.redirectUri)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("state", state)
            .build()
        return Intent(app, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_PAGE, url.toString())
    }

    /** Recibe la redirección `com.ixsarix.sonoteca:/oauth?code=…&state=…` y canjea el código. */
    suspend fun handleLoginResult(data: Intent?) {
        // A null result or one without data, as when the user backs out, returns with the state
        // left unchanged.
        val uri = data?.data ?: return
        val verifier = store.get(K_VERIFIER)
        val expected = store.get(K_STATE)
        // The verifier and state are cleared before any check, so each pair is used at most once,
        // even when the login fails.
        store.put(K_VERIFIER, null); store.put(K_STATE, null)
        val code = uri.getQueryParameter("code")
        // A missing code, a missing verifier or a state that differs from the stored one all end
        // as SignedOut. The message is the server's error_description if it sent one.
        if (code == null || verifier == null || uri.getQueryParameter("state") != expected) {
            _state.value = AccountState.SignedOut(uri.getQueryParameter("error_description") ?: "No se pudo iniciar sesión")
            return
        }
        try {
            client.exchangeCode(code, verifier)
        } catch (e: SessionExpiredException) {
            _state.value = AccountState.SignedOut(e.message); return
        } catch (e: ServerException) {
            _state.value = AccountState.SignedOut(e.message); return
        } catch (_: IOException) {
            _state.value = AccountState.SignedOut("Sin conexión con el servidor de cuentas"); return
        }
        _state.value = AccountState.SignedIn
        refresh()
    }

    /** Vuelve a leer plan y perfil; una sesión terminada por el servidor cierra la sesión. */
    suspend fun refresh() {
        // The plan is set before the profile is fetched. Only the two server exception types are
        // handled here, and any other exception reaches the caller.
        try {
            _entitlement.value = client.entitlements()
            _profile.value = client.profile()
        } catch (e: SessionExpiredException) {
            signedOut(e.message)
        } catch (_: ServerException) {
            // A ServerException keeps the session and profile, and falls back to the plan the
            // client can vouch for offline.
            _entitlement.value = client.offlineEntitlement()
        }
    }

    suspend fun logout() {
        client.logout()
        signedOut(null)
    }

    suspend fun reach(): Reach = client.reach()

    /**
     * An expired session signs out and returns an Error, using "Inicia sesión" when the exception
     * has no message. Any other ServerException is reported as Unreachable(true).
     */
    suspend fun sendSupport(report: SupportReport): SupportResult = try {
        client.sendSupport(report)
    } catch (e: SessionExpiredException) {
        signedOut(e.message)
        SupportResult.Error(e.message ?: "Inicia sesión")
    } catch (_: ServerException) {
        SupportResult.Unreachable(true)
    }

    suspend fun checkVersion(online: Boolean): VersionCheck = client.checkVersion(online)

    fun upgradeUrl(): String = config.upgradeUrl()

    /**
     * The plan and profile are cleared before SignedOut is published, so observers of the state
     * never see the old plan alongside it.
     */
    private fun signedOut(message: String?) {
        _entitlement.value = Entitlement.FREE
        _profile.value = null
        _state.value = AccountState.SignedOut(message)
    }

    private fun random(bytes: Int) = b64.encodeToString(ByteArray(bytes).also { SecureRandom().nextBytes(it) })

    private companion object {
        const val APP_VERSION = "0.3.4-beta"
        const val K_VERIFIER = "pkce_verifier"
        const val K_STATE = "pkce_state"
        // The URL-safe alphabet without '=' padding lets the values go into query parameters as
        // they are.
        val b64: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
    }
}
