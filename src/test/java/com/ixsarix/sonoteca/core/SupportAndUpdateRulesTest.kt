/*
 * Covers support-form validation and the mapping of HTTP replies to `SupportResult`, then the
 * update rules. The update side compares versions numerically, chooses how an update is offered
 * from its URL and checksum, vets a downloaded APK against the installed one, matches a download
 * to its expected hash and size, and spaces out automatic checks. Every call is a pure function
 * fed literal values.
 */
package com.ixsarix.sonoteca.core

import com.ixsarix.sonoteca.core.support.SupportCategory
import com.ixsarix.sonoteca.core.support.SupportResult
import com.ixsarix.sonoteca.core.support.SupportRules
import com.ixsarix.sonoteca.core.update.ApkCheck
import com.ixsarix.sonoteca.core.update.ApkFacts
import com.ixsarix.sonoteca.core.update.UpdatePolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SupportAndUpdateRulesTest {
    @Test fun supportMessagesAreValidatedAndAnswersTranslated() {
        val cat = SupportCategory.entries.first()
        // A missing category is reported before the message is looked at.
        assertEquals("Elige el tipo de problema", SupportRules.validate(null, "un mensaje largo"))
        // Length is judged after trimming, so padding does not make a short message pass; more
        // than 4000 characters is refused.
        assertTrue(SupportRules.validate(cat, "   corto    ")!!.startsWith("Cuéntanos"))
        assertTrue(SupportRules.validate(cat, "x".repeat(4001))!!.startsWith("El mensaje es muy largo"))
        assertNull(SupportRules.validate(cat, "No suena la canción"))

        // A 201 with no body still counts as sent, with an empty text.
        assertEquals(SupportResult.Sent(""), SupportResult.fromHttp(201, null, null))
        // 501 maps to not-available even when a body is present.
        assertEquals(SupportResult.NotAvailable, SupportResult.fromHttp(501, null, "x"))
        assertEquals(SupportResult.Forbidden("El soporte directo es parte de Premium"), SupportResult.fromHttp(403, null, null))
        assertEquals(SupportResult.RateLimited, SupportResult.fromHttp(429, null, null))
        assertEquals(SupportResult.Unreachable(true), SupportResult.fromHttp(503, null, null))
        // A code with no special case becomes a generic error naming the code.
        assertEquals(SupportResult.Error("Error 400"), SupportResult.fromHttp(400, null, null))
    }

    @Test fun versionsCompareNumerically() {
        // Parts compare as numbers, so 10 beats 3; 0.3.4 is not counted as newer than 0.3.4-beta.
        assertTrue(UpdatePolicy.isNewer("0.10.0", "0.3.4-beta"))
        assertFalse(UpdatePolicy.isNewer("0.3.4", "0.3.4-beta"))
        // Missing trailing parts count as zero.
        assertEquals(0, UpdatePolicy.compare("1.0", "1.0.0"))
    }

    @Test fun onlyHttpsOnTheDownloadHostInstallsInApp() {
        val sha = "a".repeat(64)
        // In-app install needs https, the exact download host and a 64-character hash.
        assertEquals(UpdatePolicy.Mode.IN_APP, UpdatePolicy.mode("https://descargas.example/s.apk", sha))
        // A longer host name ending in other labels gives NONE, as do a user-info prefix before @,
        // plain http and a malformed hash.
        assertEquals(UpdatePolicy.Mode.NONE, UpdatePolicy.mode("https://descargas.example.evil/s.apk", sha))
        assertEquals(UpdatePolicy.Mode.NONE, UpdatePolicy.mode("https://descargas.example@evil/s.apk", sha))
        assertEquals(UpdatePolicy.Mode.NONE, UpdatePolicy.mode("http://descargas.example/s.apk", sha))
        // A URL on another host with no hash opens in the browser.
        assertEquals(UpdatePolicy.Mode.BROWSER, UpdatePolicy.mode("https://otro.example/s", null))
        assertEquals(UpdatePolicy.Mode.NONE, UpdatePolicy.mode("https://descargas.example/s.apk", "zz"))
    }

    @Test fun downloadedApkMustMatchPackageSignerAndBeNewer() {
        val mine = ApkFacts("com.ixsarix.sonoteca", 34, setOf("AB"))
        // Signer digests match regardless of letter case; the package must be the same and the
        // version code strictly higher.
        assertEquals(ApkCheck.Ok, UpdatePolicy.verifyApk(mine, ApkFacts("com.ixsarix.sonoteca", 35, setOf("ab"))))
        assertEquals(ApkCheck.WrongPackage, UpdatePolicy.verifyApk(mine, ApkFacts("otra.app", 35, setOf("ab"))))
        assertEquals(ApkCheck.WrongSignature, UpdatePolicy.verifyApk(mine, ApkFacts("com.ixsarix.sonoteca", 35, setOf("cd"))))
        assertEquals(ApkCheck.NotNewer, UpdatePolicy.verifyApk(mine, ApkFacts("com.ixsarix.sonoteca", 34, setOf("ab"))))
        // Hashes compare without case and a null expected size skips the size check; a size of 10
        // against 9 fails.
        assertTrue(UpdatePolicy.downloadMatches("ABC", null, "abc", 9))
        assertFalse(UpdatePolicy.downloadMatches("abc", 10, "abc", 9))
        // A current time earlier than the last check still allows a check, while one millisecond
        // short of a day does not.
        assertTrue(UpdatePolicy.shouldCheck(1_000, 500, manual = false))
        assertFalse(UpdatePolicy.shouldCheck(1_000, 1_000 + UpdatePolicy.DAY_MS - 1, manual = false))
    }
}
