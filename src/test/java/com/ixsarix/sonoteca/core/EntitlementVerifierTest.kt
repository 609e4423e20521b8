/*
 * Checks the entitlement verifier against tokens made by a test signer. A properly signed premium
 * certificate must give a premium, online entitlement whose offline limit equals the token expiry.
 * Each kind of bad token must be refused with its own message. The verifier takes the current time
 * only from the lambda given at construction, so every expiry and issued-at boundary below is
 * exact against the fixed `now`.
 */
package com.ixsarix.sonoteca.core

import com.ixsarix.sonoteca.TestSigner
import com.ixsarix.sonoteca.core.auth.CertificateException
import com.ixsarix.sonoteca.core.auth.EntitlementVerifier
import com.ixsarix.sonoteca.core.auth.Jwks
import com.ixsarix.sonoteca.core.plan.Entitlement
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class EntitlementVerifierTest {
    /**
     * Epoch seconds, because the expiries below are this value plus a few seconds.
     */
    private val now = 1_800_000_000L
    private val signer = TestSigner()
    private val jwks = Json.decodeFromString(Jwks.serializer(), signer.jwks)
    private val verifier = EntitlementVerifier("http://cuentas.test", "sonoteca", { now })

    /**
     * Runs `verify` expecting a `CertificateException` and returns its message, so each refusal is
     * identified by its text.
     */
    private fun refused(token: String, keys: Jwks = jwks) = assertThrows(CertificateException::class.java) { verifier.verify(token, keys) }.message

    @Test fun aCertificateSignedByAKnownKeyGivesItsPlan() {
        repeat(8) { // r and s of every shape, high bit set or not, go through rawToDer
            val e = verifier.verify(signer.premium("http://cuentas.test", exp = now + 60 + it), jwks)
            assertTrue(e.isPremium)
            assertEquals(now + 60 + it, e.offlineUntilEpoch)
            assertEquals(Entitlement.Source.ONLINE, e.source)
        }
        // `kid` reads the header key id without validating the claims: an issuer of "x" and an
        // expiry equal to `now` would fail `verify`, yet the key id still comes back.
        assertEquals("test-key", verifier.kid(signer.premium("x", now)))
    }

    @Test fun wrongIssuerExpiryUnknownKeyOrTamperingAreRefused() {
        assertEquals("Emisor incorrecto", refused(signer.premium("http://otro", exp = now + 60)))
        // An expiry equal to `now` already counts as expired.
        assertEquals("Certificado vencido", refused(signer.premium("http://cuentas.test", exp = now)))
        // An issued-at 301 seconds ahead is refused as a device clock problem even though the
        // expiry is far off, so up to 300 seconds of skew is the most that could be tolerated.
        assertEquals("La hora del equipo no es correcta", refused(signer.premium("http://cuentas.test", exp = now + 9000, iat = now + 301)))
        assertEquals("Clave desconocida", refused(TestSigner("otra").premium("http://cuentas.test", exp = now + 60)))
        // A second default signer passes the key lookup but fails the signature check, which is
        // why this message differs from the one above.
        assertEquals("Firma inválida", refused(TestSigner().premium("http://cuentas.test", exp = now + 60)))
        // A body of `{}` with no issuer still gets the type message, so the header type is checked
        // before any claim.
        assertEquals("Tipo de certificado incorrecto", refused(signer.sign("{}", typ = "JWT")))
        // Issuer and times are valid here; only the audience differs.
        assertEquals("El certificado es de otra app", refused(signer.sign("""{"iss":"http://cuentas.test","aud":"otra","exp":${now + 9},"iat":$now}""")))
        assertEquals("Certificado mal formado", refused("a.b"))
        // An empty `Jwks` finds no key for any token.
        assertEquals("Clave desconocida", refused(signer.premium("http://cuentas.test", exp = now + 60), Jwks()))
    }
}
