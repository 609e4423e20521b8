/*
 * Pins the pure rules for tags and play history. These cover cleaning video titles and splitting
 * them into artist and title, choosing between tag values and a parsed title, making folder names,
 * accent-blind search, building history keys, merging repeated plays and grouping plays into
 * labelled days. Every time comes from `at()` in a fixed UTC-5 zone, so day boundaries and labels
 * do not depend on the machine running the test.
 */
package com.ixsarix.sonoteca.core

import com.ixsarix.sonoteca.core.library.ParsedTitle
import com.ixsarix.sonoteca.core.library.PlayHistory
import com.ixsarix.sonoteca.core.library.TagParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.ZoneOffset
import java.time.ZonedDateTime

class LibraryRulesTest {
    @Test fun titlesLoseTheirNoiseAndSplitAtTheFirstSpacedDash() {
        assertEquals(ParsedTitle(title = "Canción", artist = "Artista"), TagParser.parseTitle("Artista - Canción (Official Video)"))
        // Only the first spaced dash splits, so later dashes stay in the title; an unspaced hyphen
        // never splits.
        assertEquals(ParsedTitle(title = "B - C", artist = "A"), TagParser.parseTitle("A - B - C [HD]"))
        assertEquals(ParsedTitle(title = "Jay-Z", artist = null), TagParser.parseTitle("Jay-Z"))
    }

    @Test fun resolvePrefersTheTagAndCleansTopicChannels() {
        assertEquals(ParsedTitle("Tema", "Grupo"), TagParser.resolve("Tema", "Grupo - Topic", "X - Y"))
        assertEquals(ParsedTitle("Y", "X"), TagParser.resolve(null, null, "X - Y"))
        // A blank title tag counts as missing, and with an artist tag present the raw title is
        // kept whole instead of being split.
        assertEquals(ParsedTitle("X - Y", "Z"), TagParser.resolve(" ", "Z", "X - Y"))
    }

    @Test fun foldersAndSearchIgnoreWhatTheyMust() {
        assertEquals("a_b_c", TagParser.safeFolder(" a/b:c. "))
        // A name left empty after trimming spaces and dots falls back to "Playlist".
        assertEquals("Playlist", TagParser.safeFolder(" .. "))
        assertTrue(TagParser.matches("jose", "Canción", "José"))
        assertTrue(TagParser.matches("  ", null))
        assertFalse(TagParser.matches("maria", "José", null))
    }

    private val zone = ZoneOffset.ofHours(-5)
    private fun at(day: Int, hour: Int, minute: Int = 0) =
        ZonedDateTime.of(2026, 12, day, hour, minute, 0, 0, zone).toInstant().toEpochMilli()

    @Test fun playsMergeWithinHalfAnHourOfTheSameItem() {
        val k = PlayHistory.key("abc", 4)
        assertEquals("yt:abc", k)
        assertEquals("lib:4", PlayHistory.key(" ", 4))
        // 29 minutes apart merge and 30 do not, so the half-hour bound is exclusive; different
        // keys never merge.
        assertTrue(PlayHistory.shouldMerge(k, at(1, 10), k, at(1, 10, 29)))
        assertFalse(PlayHistory.shouldMerge(k, at(1, 10), k, at(1, 10, 30)))
        assertFalse(PlayHistory.shouldMerge("lib:4", at(1, 10), k, at(1, 10, 1)))
    }

    @Test fun historyGroupsByDayNewestFirstKeepingEachItemOnce() {
        val now = at(16, 12)
        // "a" is played twice on the 16th and once on the 15th: only its newest play of the day is
        // listed, and it also appears under yesterday.
        val plays = listOf("a" to at(16, 9), "b" to at(16, 10), "a" to at(16, 11), "a" to at(15, 8), "c" to at(11, 8), "d" to at(1, 8))
        val days = PlayHistory.group(plays, { it.second }, { it.first }, now, zone)
        // Recent days take a weekday name, older ones the day and month, and a date in another
        // year also gets the year.
        assertEquals(listOf("Hoy", "Ayer", "Viernes", "1 de diciembre"), days.map { it.label })
        assertEquals(listOf("a" to at(16, 11), "b" to at(16, 10)), days[0].items)
        assertEquals("11 de marzo de 2025", PlayHistory.dayLabel(ZonedDateTime.of(2025, 3, 11, 1, 0, 0, 0, zone).toInstant().toEpochMilli(), now, zone))
        // The history cutoff is 90 days of milliseconds before `now`.
        assertEquals(now - 90L * 86_400_000L, PlayHistory.cutoff(now))
    }
}
