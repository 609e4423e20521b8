/*
 * Signs test ES256 tokens. Each instance makes a fresh P-256 key pair, publishes the public key as
 * a JWKS under kid, and signs compact JWTs with the private key. premium builds a premium
 * entitlement claim set for a given issuer and expiry. Two instances never share a key, so a token
 * from one does not match the other's JWKS.
 */
package com.ixsarix.sonoteca

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/** Test-only ES256 signer: a P-256 key made in the test, its JWKS and entitlement certificates. */
class TestSigner(val kid: String = "test-key") {
    private val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /**
     * toByteArray can add a leading sign byte, giving 33 bytes, or return fewer than 32.
     * takeLast(32) drops the sign byte and zero padding on the left restores 32 bytes; a 31-byte
     * value gets one zero in front.
     */
    private fun coord(n: java.math.BigInteger) = b64.encodeToString(n.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it })

    val jwks: String get() {
        val w = (pair.public as ECPublicKey).w
        return """{"keys":[{"kty":"EC","crv":"P-256","kid":"$kid","x":"${coord(w.affineX)}","y":"${coord(w.affineY)}"}]}"""
    }

    fun sign(claims: String, typ: String = "entitlement+jwt"): String {
        // The signing input is base64url(header) + "." + base64url(claims), without padding, as
        // compact JWS requires.
        val input = b64.encodeToString("""{"alg":"ES256","typ":"$typ","kid":"$kid"}""".toByteArray()) + "." + b64.encodeToString(claims.toByteArray())
        // The JCA Signature returns a DER-encoded ECDSA signature, but ES256 needs the raw 64-byte
        // r followed by s, hence derToRaw.
        val der = Signature.getInstance("SHA256withECDSA").apply { initSign(pair.private); update(input.toByteArray()) }.sign()
        return input + "." + b64.encodeToString(derToRaw(der))
    }

    /**
     * iat defaults to one hour before exp.
     */
    fun premium(issuer: String, exp: Long, iat: Long = exp - 3600) = sign(
        """{"iss":"$issuer","aud":["sonoteca"],"exp":$exp,"iat":$iat,"plan":"premium",""" +
            """"features":{"audio_max_kbps":320,"video_max_height":2160,"downloads_per_day":"null","playlist_max_items":"null","equalizer":true}}""",
    )

    private fun derToRaw(der: ByteArray): ByteArray {
        // Index 3 holds r's length: byte 0 is the SEQUENCE tag, byte 1 its length, byte 2 the
        // INTEGER tag of r. After reading r, the index moves past r's bytes and s's tag, so it
        // lands on s's length.
        var i = 3
        val rLen = der[i].toInt(); val r = der.copyOfRange(i + 1, i + 1 + rLen); i += 1 + rLen + 1
        val sLen = der[i].toInt(); val s = der.copyOfRange(i + 1, i + 1 + sLen)
        // Same fixing as coord: a 33-byte integer loses its sign byte, and a short one is
        // zero-padded on the left.
        fun fit(x: ByteArray) = x.takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
        return fit(r) + fit(s)
    }
}
