/*
 * Talks to the account service over OkHttp. It exchanges a login code for tokens, keeps the access
 * token, refresh token and access expiry in the SecureStore, and refreshes the access token under
 * a mutex once it is within 60 seconds of expiring. Entitlements arrive as a signed string and are
 * verified against a JWKS that is cached in the store. The last good signed copy and the highest
 * time seen are also saved, so offlineEntitlement can verify again without network. Profile,
 * support, reachability and version calls reuse the same bearer token and identity headers, and
 * clearSession wipes all session data.
 */
package com.ixsarix.sonoteca.core.auth

import com.ixsarix.sonoteca.core.plan.Entitlement
import com.ixsarix.sonoteca.core.support.SupportReport
import com.ixsarix.sonoteca.core.support.SupportResult
import com.ixsarix.sonoteca.core.update.UpdatePolicy
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cliente de la cuenta: canjea el código de inicio de sesión (PKCE), guarda los tokens en el
 * [SecureStore] y verifica los derechos firmados contra el JWKS, que se cachea para poder
 * verificar también sin conexión.
 *
 * Todo va con las cabeceras de identidad `X-App` + `X-App-Version` + `X-Platform`.
 */
class JcCuentasClient(
    private val config: JcConfig,
    private val store: SecureStore,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build(),
    private val nowEpoch: () -> Long = { System.currentTimeMillis() / 1000 },
) {

    // Shares the injected clock with this class, so tests that fake nowEpoch also control
    // verification time.
    private val verifier = EntitlementVerifier(config.base, config.appSlug, nowEpoch)
    // Serialises token reads and refreshes. A caller that waited for the lock reads the store
    // again and finds the token the first caller just saved, so it does not post the refresh token
    // a second time.
    private val tokenLock = Mutex()
    private val json = Json { ignoreUnknownKeys = true }

    // Only a non-empty stored refresh token counts as signed in. The access token may be missing
    // or expired, because accessToken refreshes it on demand.
    val isSignedIn: Boolean get() = !store.get(K_REFRESH).isNullOrEmpty()

    // Nothing is stored if the request fails or the response lacks either token. An invalid_grant
    // reply raises SessionExpiredException.
    suspend fun exchangeCode(code: String, codeVerifier: String) {
        val body = FormBody.Builder()
            .add("grant_type", "authorization_code").add("code", code)
            .add("code_verifier", codeVerifier).add("redirect_uri", config.redirectUri)
            .add("client_id", config.clientId).build()
        saveTokens(tokenRequest(body))
    }

    // Example: with access_exp 1000 and now 950, the margin is 50, which is not above 60, so the
    // token is refreshed. A missing or unparsable expiry counts as 0, which always forces a
    // refresh.
    suspend fun accessToken(forceRefresh: Boolean = false): String = tokenLock.withLock {
        val token = store.get(K_ACCESS)
        val exp = store.get(K_ACCESS_EXP)?.toLongOrNull() ?: 0L
        if (!forceRefresh && token != null && exp - nowEpoch() > 60L) return token

        // Fails without touching the network when no refresh token is stored.
        val refresh = store.get(K_REFRESH)
            ?: throw SessionExpiredException("Inicia sesión")
        val body = FormBody.Builder()
            .add("grant_type", "refresh_token").add("refresh_token", refresh)
            .add("client_id", config.clientId).build()
        // Only a rejected grant wipes the session. ServerException and network errors propagate
        // with the tokens kept, so a later call can retry.
        val t = try {
            tokenRequest(body)
        } catch (e: SessionExpiredException) {
            clearSession(); throw e
        }
        // The response's refresh token replaces the stored one, so a rotated refresh token is
        // always the one used next.
        return saveTokens(t).first
    }

    // Both tokens are checked before anything is written, so a partial response never leaves a
    // mixed session. A missing or non-numeric expires_in falls back to 900 seconds. Example: now
    // 1000 and expires_in 3600 store access_exp 4600.
    private fun saveTokens(t: JsonObject): Pair<String, String> {
        val access = str(t, "access_token") ?: throw ServerException("Respuesta de inicio de sesión incompleta")
        val refresh = str(t, "refresh_token") ?: throw ServerException("Respuesta de inicio de sesión incompleta")
        val ttl = str(t, "expires_in")?.toLongOrNull() ?: 900L
        store.put(K_REFRESH, refresh); store.put(K_ACCESS, access)
        store.put(K_ACCESS_EXP, (nowEpoch() + ttl).toString())
        return access to refresh
    }

    // Runs the blocking execute on the IO dispatcher. The body is parsed even on error, and a
    // non-JSON body becomes an empty object, so the message falls back to "Error <status>".
    private suspend fun tokenRequest(body: FormBody): JsonObject = withContext(Dispatchers.IO) {
        val req = applyHeaders(Request.Builder().url("${config.base}/oauth/token").post(body)).build()
        http.newCall(req).execute().use { res ->
            val obj = parseObject(res.body?.string())
            if (!res.isSuccessful) {
                val code = str(obj, "error")
                val desc = str(obj, "error_description") ?: str(obj, "detail") ?: "Error ${res.code}"
                if (code == "invalid_grant") throw SessionExpiredException(desc)
                throw ServerException(desc, res.code)
            }
            obj
        }
    }

    suspend fun logout() {
        // The refresh token is read before the wipe so it can still be sent for revocation
        // afterwards.
        val refresh = store.get(K_REFRESH); clearSession() // borrado local PRIMERO
        if (refresh == null) return
        withContext(Dispatchers.IO) {
            runCatching {
                val body = FormBody.Builder().add("token", refresh).add("client_id", config.clientId).build()
                // The response is closed without checking its status; any outcome counts as done.
                http.newCall(applyHeaders(Request.Builder().url("${config.base}/oauth/revoke").post(body)).build())
                    .execute().close()
            } // un fallo al revocar se ignora: la sesión local ya está borrada
        }
    }

    // The cached JWKS and last_seen are kept, so offline key material and the clock high-water
    // mark survive a sign-out.
    fun clearSession() {
        listOf(K_REFRESH, K_ACCESS, K_ACCESS_EXP, K_ENTITLEMENT, K_PROFILE).forEach { store.put(it, null) }
    }

    /** Acceso de esta cuenta. Sin sesión → Gratis; con sesión, el servicio responde firmado y se
     *  verifica contra el JWKS. Si la verificación falla → Gratis marcado como FREE_FALLBACK; si
     *  falla la red → la copia guardada, verificada con el JWKS cacheado. */
    suspend fun entitlements(): Entitlement {
        if (!isSignedIn) return Entitlement.FREE
        return try {
            // Any IOException along the way, including one from a token refresh inside
            // fetchSigned, sends control to offlineEntitlement.
            val signed = fetchSigned()
            val entitlement = verifyWithJwks(signed)
            // The signed copy is saved only after verification succeeds, so a bad certificate
            // never replaces the last good one.
            store.put(K_ENTITLEMENT, signed)
            noteTime()
            entitlement
        } catch (_: CertificateException) {
            // A signature failure yields free access and does not fall back to the stored copy,
            // unlike a network failure.
            Entitlement.FREE.copy(source = Entitlement.Source.FREE_FALLBACK)
        } catch (_: IOException) {
            offlineEntitlement()
        }
    }

    /** Copia guardada verificada contra el JWKS cacheado; Gratis si falta algo, si la firma no
     *  vale o si el reloj retrocedió más de [CLOCK_BACK_TOLERANCE] segundos. */
    fun offlineEntitlement(): Entitlement {
        val stored = store.get(K_ENTITLEMENT) ?: return Entitlement.FREE
        val now = nowEpoch()
        val lastSeen = store.get(K_LAST_SEEN)?.toLongOrNull() ?: 0L
        // Example: last_seen 10000 and now 9300 give 700, which exceeds 600, so the result is free
        // access. With now 9500 the gap is 500, and the stored copy is still checked.
        if (lastSeen - now > CLOCK_BACK_TOLERANCE) return Entitlement.FREE
        // Without a cached JWKS the stored copy cannot be checked, so the result is free access.
        val stale = cachedJwks() ?: return Entitlement.FREE
        return try {
            // The clock mark advances before verification, so it moves forward even when the
            // stored copy then fails.
            noteTime()
            verifier.verify(stored, stale).copy(source = Entitlement.Source.OFFLINE)
        } catch (_: CertificateException) { Entitlement.FREE }
    }

    /** Guarda la hora más alta vista, para detectar un reloj que retrocede. */
    private fun noteTime() {
        val now = nowEpoch()
        val last = store.get(K_LAST_SEEN)?.toLongOrNull() ?: 0L
        // Keeps the maximum time ever seen, which is the reference for the clock-back check in
        // offlineEntitlement.
        if (now > last) store.put(K_LAST_SEEN, now.toString()) // nunca retrocede
    }

    private suspend fun fetchSigned(): String {
        val path = "${config.base}/api/v1/apps/${config.appSlug}/entitlements"
        // Allows at most one forced refresh per call, tracked by retried.
        var token = accessToken(forceRefresh = false); var retried = false
        while (true) {
            val (code, obj) = withContext(Dispatchers.IO) {
                val req = applyHeaders(
                    Request.Builder().url(path).header("Authorization", "Bearer $token").get(),
                ).build()
                http.newCall(req).execute().use { it.code to parseObject(it.body?.string()) }
            }
            when {
                code in 200..299 -> return str(obj, "signed") ?: throw ServerException("Respuesta sin certificado")
                // On the first 401 the token may have been revoked or expired early, so a fresh
                // one is forced and the request is repeated.
                code == 401 && !retried -> { retried = true; token = accessToken(forceRefresh = true) }
                // A second 401, even with a just-refreshed token, means the session itself is
                // gone.
                code == 401 -> { clearSession(); throw SessionExpiredException("Tu sesión terminó. Inicia sesión de nuevo") }
                // A 403 also ends the session, and the server's detail message is shown when
                // present.
                code == 403 -> { clearSession(); throw SessionExpiredException(str(obj, "detail") ?: "Tu cuenta está desactivada") }
                else -> throw ServerException(str(obj, "detail") ?: "Error $code", code)
            }
        }
    }

    /** Usa el JWKS cacheado si contiene el kid de la copia; si no, lo vuelve a pedir. */
    private suspend fun verifyWithJwks(signed: String): Entitlement {
        // The key id is read from the signed copy before any key set is chosen.
        val kid = verifier.kid(signed)
        // The cached set is used only if it holds that kid. Otherwise a new set is fetched, which
        // covers key rotation on the server.
        cachedJwks()?.takeIf { jwks -> jwks.keys.any { it.kid == kid } }
            ?.let { return verifier.verify(signed, it) }
        return verifier.verify(signed, fetchJwks())
    }

    private fun cachedJwks(): Jwks? {
        val blob = store.get(K_JWKS) ?: return null
        // A corrupt cached blob is treated as if no JWKS were cached.
        return runCatching { json.decodeFromString(Jwks.serializer(), blob) }.getOrNull()
    }

    private suspend fun fetchJwks(): Jwks = withContext(Dispatchers.IO) {
        val req = applyHeaders(Request.Builder().url("${config.base}/.well-known/jwks.json").get()).build()
        http.newCall(req).execute().use { res ->
            val raw = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ServerException("No se pudo obtener la clave pública", res.code)
            val jwks = runCatching { json.decodeFromString(Jwks.serializer(), raw) }.getOrNull()
                ?: throw ServerException("Clave pública inválida")
            // Stored only after it parses, so a bad response never overwrites a good cache.
            store.put(K_JWKS, raw)
            jwks
        }
    }

    /** Último perfil guardado, o null. */
    fun cachedProfile(): Profile? =
        store.get(K_PROFILE)?.let { runCatching { Profile.parse(parseObject(it)) }.getOrNull() }

    /** Perfil `/api/v1/me`; ante un fallo, el guardado — salvo la sesión expirada, que se
     *  propaga a quien llama. */
    suspend fun profile(): Profile? {
        if (!isSignedIn) return null
        return try {
            val token = accessToken()
            val (code, obj) = withContext(Dispatchers.IO) {
                val req = applyHeaders(
                    Request.Builder().url("${config.base}/api/v1/me")
                        .header("Authorization", "Bearer $token").get(),
                ).build()
                http.newCall(req).execute().use { it.code to parseObject(it.body?.string()) }
            }
            // A non-2xx reply keeps the saved profile untouched and returns it.
            val fresh = if (code in 200..299) Profile.parse(obj) else null
            fresh?.let { store.put(K_PROFILE, it.toJson()) }
            fresh ?: cachedProfile() // respuesta sin perfil: lo último visto
        } catch (e: Exception) {
            // Every other failure, including ServerException, is absorbed, and the last saved
            // profile is returned.
            if (e is SessionExpiredException) throw e
            cachedProfile() // sin red: no borrar lo último visto
        }
    }

    /** Ping anónimo del JWKS. */
    suspend fun reach(): Reach = withContext(Dispatchers.IO) {
        try {
            http.newCall(applyHeaders(Request.Builder().url("${config.base}/.well-known/jwks.json").get()).build())
                .execute().use { Reach.fromStatus(it.code) }
        } catch (_: IOException) { Reach.Down }
    }

    /** Envía un reporte a soporte; sin red devuelve [SupportResult.Unreachable]. */
    suspend fun sendSupport(report: SupportReport): SupportResult {
        // The token is obtained first. A network failure while refreshing returns Unreachable,
        // while SessionExpiredException propagates to the caller.
        val token = try {
            accessToken()
        } catch (_: IOException) {
            return SupportResult.Unreachable(false) // sin red
        }
        return try {
            withContext(Dispatchers.IO) {
                val body = report.toJson().toRequestBody("application/json".toMediaType())
                val req = applyHeaders(
                    Request.Builder().url("${config.base}/api/v1/apps/${config.appSlug}/support")
                        .header("Authorization", "Bearer $token").post(body),
                ).build()
                http.newCall(req).execute().use { res ->
                    val obj = parseObject(res.body?.string())
                    // Every HTTP status, success or not, is turned into a result by
                    // SupportResult.fromHttp, with the server's id and detail when present.
                    SupportResult.fromHttp(res.code, str(obj, "id"), str(obj, "detail"))
                }
            }
        } catch (_: IOException) {
            SupportResult.Unreachable(false)
        }
    }

    /** Comprobación de versión — solo se ofrece un aviso cuyo `download_url` acepte
     *  [UpdatePolicy], que sea más nuevo que la versión actual y que tenga forma de instalarse. */
    suspend fun checkVersion(online: Boolean): VersionCheck = withContext(Dispatchers.IO) {
        // Keeps only the leading x.y.z. Example: "1.4.2-beta" becomes "1.4.2", while "dev" has no
        // match and reports up to date.
        val current = Regex("""^\d+\.\d+\.\d+""").find(config.appVersion)?.value
            ?: return@withContext VersionCheck.UpToDate // versión sin formato: no hay contra qué comparar
        val url = "${config.base}/api/v1/apps/${config.appSlug}/versions/latest"
            .toHttpUrl().newBuilder()
            .addQueryParameter("platform", config.platform).addQueryParameter("current", current).build()
        try {
            http.newCall(applyHeaders(Request.Builder().url(url).get()).build()).execute().use { res ->
                when {
                    // Only server errors count as a failed check. Other non-success replies such
                    // as 404 are read as no update.
                    res.code >= 500 -> VersionCheck.Failed(Reach.Down)
                    !res.isSuccessful -> VersionCheck.UpToDate
                    else -> {
                        val obj = parseObject(res.body?.string())
                        val download = str(obj, "download_url"); val version = str(obj, "version")
                        // The content of a JSON boolean true and of the string "true" is the same,
                        // so both switch the notice on.
                        val avisa = (obj["update"] as? JsonPrimitive)?.contentOrNull == "true"
                        if (avisa && download != null && version != null &&
                            UpdatePolicy.isAllowedUrl(download) && UpdatePolicy.isNewer(version, current)
                        ) {
                            val update = UpdateInfo(
                                version, str(obj, "notes"), download,
                                str(obj, "mandatory") == "true",
                                str(obj, "sha256")?.lowercase(),
                                str(obj, "size")?.toLongOrNull()?.takeIf { it > 0 },
                            )
                            // Un aviso sin forma de instalarse no se anuncia.
                            if (UpdatePolicy.mode(update.downloadUrl, update.sha256) == UpdatePolicy.Mode.NONE) {
                                VersionCheck.UpToDate
                            } else {
                                VersionCheck.Available(update)
                            }
                        } else {
                            VersionCheck.UpToDate
                        }
                    }
                }
            }
        } catch (_: IOException) {
            // The caller's online flag decides whether a transport failure is reported as the
            // service being down or the device being offline.
            VersionCheck.Failed(if (online) Reach.Down else Reach.Offline)
        }
    }

    /**
     * La última versión que anuncia el servicio, o null si no se pudo preguntar o no hay aviso.
     * A diferencia de [checkVersion], no filtra por [UpdatePolicy].
     */
    suspend fun latestVersion(): UpdateInfo? = withContext(Dispatchers.IO) {
        val current = Regex("""^\d+\.\d+\.\d+""").find(config.appVersion)?.value
            ?: return@withContext null // versión sin formato: no hay contra qué comparar
        val url = "${config.base}/api/v1/apps/${config.appSlug}/versions/latest"
            .toHttpUrl().newBuilder()
            .addQueryParameter("platform", config.platform).addQueryParameter("current", current).build()
        try {
            http.newCall(applyHeaders(Request.Builder().url(url).get()).build()).execute().use { res ->
                if (!res.isSuccessful) return@withContext null
                val obj = parseObject(res.body?.string())
                val download = str(obj, "download_url"); val version = str(obj, "version")
                val avisa = (obj["update"] as? JsonPrimitive)?.contentOrNull == "true"
                if (avisa && download != null && version != null) {
                    // Only version, notes, URL and the mandatory flag are set. No hash or size is
                    // read, and neither URL nor version is checked against UpdatePolicy.
                    UpdateInfo(
                        version, str(obj, "notes"), download,
                        str(obj, "mandatory") == "true",
                    )
                } else {
                    null
                }
            }
        } catch (_: IOException) {
            null
        }
    }

    // header() replaces any existing value, so these three identity headers are never duplicated
    // on a request.
    private fun applyHeaders(b: Request.Builder): Request.Builder = b
        .header("X-App", config.appSlug).header("X-App-Version", config.appVersion)
        .header("X-Platform", config.platform)

    // A null, empty or non-JSON body, or JSON that is not an object, becomes an empty object, so
    // callers see missing fields as null instead of catching parse errors.
    private fun parseObject(text: String?): JsonObject =
        runCatching { Json.parseToJsonElement(text ?: "").jsonObject }.getOrDefault(JsonObject(emptyMap()))

    // Objects, arrays and JSON null give null. Numbers and booleans come back as their text, which
    // is why expires_in and size are parsed from strings.
    private fun str(obj: JsonObject, k: String): String? = (obj[k] as? JsonPrimitive)?.contentOrNull

    companion object {
        private const val K_REFRESH = "refresh_token"; private const val K_ACCESS = "access_token"
        private const val K_ACCESS_EXP = "access_exp"; private const val K_JWKS = "jwks"
        private const val K_ENTITLEMENT = "entitlement"; private const val K_LAST_SEEN = "last_seen"
        private const val K_PROFILE = "profile"
        /**
         * Measured in seconds, the same unit nowEpoch returns.
         */
        private const val CLOCK_BACK_TOLERANCE = 600L
    }
}
