/*
 * Checks the plan rules that gate downloads and styling. These decide which quality a plan may
 * use, how many items a request may take, how a plan's feature set is parsed from JSON and when it
 * counts as premium, which yt-dlp arguments a download builds, and whether each theme gets
 * readable text. `Features.FREE` and `Features.PREMIUM` serve as the two reference plans, and
 * `features()` parses a JSON object string through `Features.from`.
 */
package com.ixsarix.sonoteca.core

import com.ixsarix.sonoteca.core.download.YtDlpArgs
import com.ixsarix.sonoteca.core.plan.Contrast
import com.ixsarix.sonoteca.core.plan.DownloadDecision
import com.ixsarix.sonoteca.core.plan.DownloadPolicy
import com.ixsarix.sonoteca.core.plan.DownloadQuota
import com.ixsarix.sonoteca.core.plan.Entitlement
import com.ixsarix.sonoteca.core.plan.Features
import com.ixsarix.sonoteca.core.plan.LimitReason
import com.ixsarix.sonoteca.core.plan.MediaKind
import com.ixsarix.sonoteca.core.plan.Qualities
import com.ixsarix.sonoteca.core.plan.Quota
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlanRulesTest {
    private fun features(json: String) = Features.from(Json.parseToJsonElement(json).jsonObject)

    @Test fun qualitiesAboveThePlanAreLocked() {
        assertEquals(DownloadDecision.Locked(Qualities.find(MediaKind.AUDIO, "maxima")!!), DownloadPolicy.authorize(MediaKind.AUDIO, "maxima", Features.FREE))
        assertEquals(DownloadDecision.Allowed(Qualities.find(MediaKind.VIDEO, "720")!!), DownloadPolicy.authorize(MediaKind.VIDEO, "720", Features.FREE))
        // An unknown quality name is not refused; it falls back to the default quality for that
        // kind.
        assertEquals(DownloadDecision.Allowed(Qualities.default(MediaKind.AUDIO)), DownloadPolicy.authorize(MediaKind.AUDIO, "nope", Features.FREE))
        assertTrue(DownloadPolicy.authorize(MediaKind.VIDEO, "max", Features.PREMIUM) is DownloadDecision.Allowed)
    }

    @Test fun quotaCutsPlaylistsThenTheDay() {
        // Twelve playlist items on the free plan stop at five with the playlist reason.
        assertEquals(Quota(5, LimitReason.PLAYLIST, 5), DownloadQuota.check(12, isPlaylist = true, usedToday = 0, f = Features.FREE))
        // With three used today, four items stop at two with the daily reason, so 3 + 2 = 5 is the
        // free daily cap.
        assertEquals(Quota(2, LimitReason.DAILY, 2), DownloadQuota.check(4, isPlaylist = true, usedToday = 3, f = Features.FREE))
        assertEquals(Quota(0, LimitReason.DAILY, 0), DownloadQuota.check(1, isPlaylist = false, usedToday = 5, f = Features.FREE))
        // Premium ignores both caps, even with 99 already used today.
        assertEquals(Quota(40, null, null), DownloadQuota.check(40, isPlaylist = true, usedToday = 99, f = Features.PREMIUM))
    }

    @Test fun featuresParseDefensivelyAndPremiumFollowsThem() {
        // A non-numeric value and a negative count both fall back to the free defaults.
        assertEquals(Features.FREE, features("""{"audio_max_kbps":"x","downloads_per_day":-3}"""))
        // A 320 kbps audio cap alone gives a feature set with unlimited downloads, full playlists
        // and the equalizer.
        val paid = features("""{"audio_max_kbps":320}""")
        assertTrue(paid.unlimitedDownloads && paid.fullPlaylists && paid.equalizer)
        // The string "null" for downloads_per_day becomes 0 rather than the free default, while
        // playlist_max_items is taken as given.
        assertEquals(Features(downloadsPerDay = 0, playlistMaxItems = 9), features("""{"downloads_per_day":"null","playlist_max_items":9}"""))
        assertFalse(Entitlement.FREE.isPremium)
        // `isPremium` follows the features: an unlimited playlist size alone makes the free
        // entitlement premium.
        assertTrue(Entitlement.FREE.copy(features = Features(playlistMaxItems = Features.UNLIMITED)).isPremium)
    }

    @Test fun ytDlpArgumentsFollowKindQualityAndCookies() {
        // The "alta" audio quality extracts with `-x` at 192K, and no cookies flag is added when
        // no cookies path is given.
        val audio = YtDlpArgs.forDownload(MediaKind.AUDIO, Qualities.find(MediaKind.AUDIO, "alta")!!, "/o/%(title)s.%(ext)s")
        assertTrue(audio.containsAll(listOf("-x", "192K")))
        assertFalse("--cookies" in audio)
        val video = YtDlpArgs.forDownload(MediaKind.VIDEO, Qualities.find(MediaKind.VIDEO, "1080")!!, "o", cookiesPath = "/c.txt")
        // Video at 1080 becomes one format-sort string preferring h264 and aac in mp4, followed by
        // the cookies flag and its path.
        assertTrue(video.containsAll(listOf("res:1080,vcodec:h264,acodec:aac,ext:mp4:m4a", "--cookies", "/c.txt")))
        assertEquals(listOf("--cookies", "k"), YtDlpArgs.forAnalyze("k").takeLast(2))
        // Only the bot sign-in error counts as blocked; null and other HTTP errors do not.
        assertTrue(YtDlpArgs.isBlocked("ERROR: Sign in to confirm you're not a bot"))
        assertFalse(YtDlpArgs.isBlocked(null))
        assertFalse(YtDlpArgs.isBlocked("HTTP Error 404"))
    }

    @Test fun themesGetReadableInk() {
        // Black on white gives the maximum contrast ratio of 21.
        assertEquals(21.0, Contrast.ratio(0xFFFFFF, 0x000000), 0.01)
        for ((_, a, b) in Contrast.THEMES) {
            val ink = Contrast.inkFor(a, b)
            val text = ink.text
            // Each theme either gets ink meant for a dark background or keeps its own two colours;
            // only dark-background ink is checked to reach `MIN` against both colours.
            assertTrue(ink.onDark || (ink.a == a && ink.b == b))
            if (ink.onDark) assertTrue(minOf(Contrast.ratio(text, ink.a), Contrast.ratio(text, ink.b)) >= Contrast.MIN)
        }
    }
}
