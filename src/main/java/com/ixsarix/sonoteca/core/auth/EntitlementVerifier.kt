/*
 * Checks a three-part signed entitlement token and turns its claims into an Entitlement. verify
 * splits the token and reads the header to pick the matching key from the key set. It checks the
 * ES256 signature over the first two segments, and only after that reads the claims: issuer,
 * audience, expiry and issue time. kid reads the header's key id without any check and returns
 * null on any failure. Every rejection in verify is raised as a CertificateException with a
 * Spanish message, and the class keeps no state besides its configuration and one decoder.
 */
package com.ixsarix.sonoteca.core.auth

import com.ixsarix.sonoteca.core.plan.Entitlement
import com.ixsarix.sonoteca.core.plan.Features
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64

/**
 * Verifica localmente el certificado de entitlement (ES256) contra las claves
 * JWKS recibidas, comprobando issuer y audience.
 *
 * Los JWT usan Base64URL y la firma en formato crudo r||s, que se
 * convierte a DER antes de validarla con SHA256withECDSA del JDK.
 */
class EntitlementVerifier(
    private val issuer: String,
    private val audience: String,
    private val nowEpoch: () -> Long = { System.currentTimeMillis() / 1000 },
    private val clockSkewSeconds: Long = 300, // tolerancia para un reloj ligeramente desajustado
) {
    // The URL-safe decoder is shared by header, payload, signature and key coordinates, and it
    // accepts segments without trailing padding.
    private val b64 = Base64.getUrlDecoder()

    /** kid del certificado sin verificarlo, o null si no se puede leer. */
    fun kid(signed: String): String? = runCatching {
        // Any failure is swallowed by runCatching, including a malformed token or a non-string
        // kid, so the result is simply null.
        str(parseObject(parts(signed)[0]), "kid")
    }.getOrNull()

    // The checks run in a fixed order: shape, header, key lookup, signature, then claims, so
    // payload contents are never read from a token whose signature failed.
    fun verify(signed: String, jwks: Jwks): Entitlement {
        val parts = parts(signed)

        val header = parseObject(parts[0])
        if (str(header, "alg") != "ES256") throw CertificateException("Algoritmo no permitido")
        if (str(header, "typ") != "entitlement+jwt") throw CertificateException("Tipo de certificado incorrecto")
        // A key is chosen only by an exact kid match, and the first match wins if the set repeats
        // a kid.
        val jwk = jwks.keys.firstOrNull { it.kid == str(header, "kid") }
            ?: throw CertificateException("Clave desconocida")

        // The signed bytes are the header and payload exactly as received, not re-encoded, and
        // publicKey runs before the signature check.
        if (!verifySignature("${parts[0]}.${parts[1]}", parts[2], publicKey(jwk))) {
            throw CertificateException("Firma inválida")
        }

        val c = parseObject(parts[1])
        if (str(c, "iss") != issuer) throw CertificateException("Emisor incorrecto")
        // Both a single string aud and an array of strings are accepted.
        if (audience !in audiences(c)) throw CertificateException("El certificado es de otra app")

        val now = nowEpoch()
        val exp = (c["exp"] as? JsonPrimitive)?.longOrNull ?: throw CertificateException("Sin vencimiento")
        val iat = (c["iat"] as? JsonPrimitive)?.longOrNull ?: throw CertificateException("Sin fecha de emisión")
        // Expiry is strict: exp equal to now is already rejected, and no skew is applied here.
        if (exp <= now) throw CertificateException("Certificado vencido")
        // The skew applies only to the issue time; with now 1000 and the default 300, iat 1300
        // passes and 1301 is rejected.
        if (iat > now + clockSkewSeconds) throw CertificateException("La hora del equipo no es correcta")

        // Missing or mistyped optional claims fall back to plan free, status active and zero
        // credits.
        return Entitlement(
            plan = str(c, "plan") ?: "free",
            status = str(c, "status") ?: "active",
            features = Features.from(c["features"] as? JsonObject),
            credits = (c["credits"] as? JsonPrimitive)?.intOrNull ?: 0,
            expiresAt = str(c, "expires_at"),
            offlineUntilEpoch = exp,
            source = Entitlement.Source.ONLINE,
        )
    }

    private fun parts(signed: String): List<String> {
        val parts = signed.split(".")
        // Exactly three non-empty segments are required, so a token with an empty signature
        // segment is rejected here.
        if (parts.size != 3 || parts.any { it.isEmpty() }) throw CertificateException("Certificado mal formado")
        return parts
    }

    // Any Base64, UTF-8 or JSON error, or JSON that is not an object, is reported with the same
    // malformed message.
    private fun parseObject(part: String): JsonObject =
        try { Json.parseToJsonElement(String(b64.decode(part), Charsets.UTF_8)).jsonObject } catch (e: Exception) { throw CertificateException("Certificado mal formado") }

    // Solo devuelve valores que en el JSON son cadenas.
    private fun str(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    // Non-string entries in an aud array are dropped, and a missing aud gives an empty list that
    // never matches.
    private fun audiences(c: JsonObject): List<String> = when (val aud = c["aud"]) {
        is JsonArray -> aud.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        is JsonPrimitive -> listOfNotNull(aud.contentOrNull)
        else -> emptyList()
    }

    private fun publicKey(jwk: Jwk): PublicKey {
        // Only P-256 EC keys are accepted, matching the ES256 check on the header.
        if (jwk.kty != "EC" || jwk.crv != "P-256") throw CertificateException("Clave no soportada")
        val params = AlgorithmParameters.getInstance("EC").apply {
            init(ECGenParameterSpec("secp256r1"))
        }.getParameterSpec(ECParameterSpec::class.java)
        // The coordinates are read as unsigned big-endian numbers because the BigInteger signum is
        // 1.
        val point = ECPoint(BigInteger(1, b64.decode(jwk.x)), BigInteger(1, b64.decode(jwk.y)))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
    }

    private fun verifySignature(signingInput: String, sigB64: String, key: PublicKey): Boolean = try {
        val raw = b64.decode(sigB64)
        // A P-256 signature in raw form is always 64 bytes, 32 for r and 32 for s, and any other
        // length fails without an exception.
        if (raw.size != 64) false else {
            val sig = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(key)
                update(signingInput.toByteArray(Charsets.US_ASCII))
            }
            sig.verify(rawToDer(raw))
        }
    } catch (e: Exception) {
        // Decoding and verification errors all become false, so verify reports them as an invalid
        // signature.
        false
    }

    // JWS envía r || s crudo; Signature.verify espera secuencia ASN.1 DER.
    private fun rawToDer(raw: ByteArray): ByteArray {
        fun part(i: Int): ByteArray {
            val src = raw.copyOfRange(i, i + 32)
            // Leading zero bytes are stripped for minimal encoding, and a value that is all zeros
            // keeps one zero byte.
            val body = src.dropWhile { it == 0.toByte() }.ifEmpty { listOf(0.toByte()) }.toByteArray()
            // DER integers are signed, so a first byte of 0x80 or above gets a zero prefix; such a
            // 32-byte value becomes 33 bytes, 35 with its tag and length.
            val withSign = if (body[0] < 0) byteArrayOf(0) + body else body
            return byteArrayOf(0x02, withSign.size.toByte()) + withSign
        }
        val seq = part(0) + part(32)
        // At most 35 + 35 = 70 content bytes, so every length fits in one byte and the whole
        // result is at most 72 bytes.
        return byteArrayOf(0x30, seq.size.toByte()) + seq
    }
}
