/*
 * STAND-IN for the account server (sign-in and billing service), which this machine can't reach.
 * A plain local server on 127.0.0.1 that lets the app's own account code run: authorize answers at
 * once with the app's redirect and a code (standing in for the browser page and its sign-in), token,
 * revoke and me work for that code, the JWKS is empty, and entitlements never carry a valid
 * signature, so every account is on the free plan (unpaid). Versions and support answer as the
 * client expects; upgrade and account are plain pages. Only a test may hand in a certificate and
 * the key set that verifies it (a key made in the test).
 */
package com.ixsarix.sonoteca.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AccountServer(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Set by tests only: the signed certificate to hand out and the JWKS that verifies it. */
    @Volatile var certificate: (() -> String)? = null
    @Volatile var jwks: String = """{"keys":[]}"""
    /** Answer of versions/latest. */
    @Volatile var latest: String = """{"update":false}"""
    /** false: the support endpoint is "not available" (501). */
    @Volatile var supportAvailable = true
    val reports = mutableListOf<String>()

    private val codes = ConcurrentHashMap<String, String>()     // code -> PKCE challenge
    private val refresh = ConcurrentHashMap.newKeySet<String>()
    private val access = ConcurrentHashMap.newKeySet<String>()

    init {
        server.createContext("/") { ex -> ex.use { route(it) } }
        server.start()
    }

    /** Ends every session, as the server does for a disabled account. */
    fun endSessions() { refresh.clear(); access.clear() }

    override fun close() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path == "/oauth/authorize" -> {
                val q = form(ex.requestURI.rawQuery)
                val code = UUID.randomUUID().toString()
                codes[code] = q["code_challenge"].orEmpty()
                ex.responseHeaders.add("Location", "${q["redirect_uri"]}?code=$code&state=${q["state"]}")
                ex.sendResponseHeaders(302, -1)
            }
            path == "/oauth/token" -> {
                val f = form(ex.requestBody.readBytes().decodeToString())
                val ok = when (f["grant_type"]) {
                    "authorization_code" -> codes.remove(f["code"])?.let { it == challenge(f["code_verifier"].orEmpty()) } == true
                    "refresh_token" -> refresh.remove(f["refresh_token"])
                    else -> false
                }
                if (!ok) return send(ex, 400, """{"error":"invalid_grant","error_description":"La sesión terminó"}""")
                val a = UUID.randomUUID().toString(); val r = UUID.randomUUID().toString()
                access += a; refresh += r
                send(ex, 200, """{"access_token":"$a","refresh_token":"$r","expires_in":3600}""")
            }
            path == "/oauth/revoke" -> { refresh.remove(form(ex.requestBody.readBytes().decodeToString())["token"]); send(ex, 200, "{}") }
            path == "/.well-known/jwks.json" -> send(ex, 200, jwks)
            path == "/upgrade" || path == "/cuenta" ->
                send(ex, 200, "<html><body>Los pagos no están disponibles en este servidor de prueba.</body></html>", "text/html")
            path.endsWith("/versions/latest") -> send(ex, 200, latest)
            !authorized(ex) -> send(ex, 401, """{"detail":"Sesión no válida"}""")
            path == "/api/v1/me" -> send(ex, 200, """{"user":{"name":"Ana Pérez","email":"ana@example.com"}}""")
            path.endsWith("/entitlements") -> send(ex, 200, """{"signed":"${certificate?.invoke() ?: UNSIGNED}"}""")
            path.endsWith("/support") -> when {
                !supportAvailable -> send(ex, 501, "{}")
                certificate == null -> send(ex, 403, """{"detail":"El soporte directo es parte de Premium"}""")
                else -> synchronized(reports) {
                    reports += ex.requestBody.readBytes().decodeToString()
                    send(ex, 201, """{"id":"R-${reports.size}"}""")
                }
            }
            else -> send(ex, 404, """{"detail":"No encontrado"}""")
        }
    }

    private fun authorized(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") in access

    private fun send(ex: HttpExchange, code: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun form(s: String?): Map<String, String> = s.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun challenge(verifier: String) = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private companion object {
        /** A free-plan certificate with no signature: the app falls back to the free plan. */
        val UNSIGNED = Base64.getUrlEncoder().withoutPadding().let { b ->
            b.encodeToString("""{"alg":"ES256","typ":"entitlement+jwt","kid":"none"}""".toByteArray()) + "." +
                b.encodeToString("""{"plan":"free"}""".toByteArray()) + ".sin-firma"
        }
    }
}
