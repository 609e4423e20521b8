/*
 * Drives `PlayQueue`, the player's order of items, plus three small helpers. `QueueEnd` chooses
 * what follows the last item, `StillThere` times the inactivity prompt, and `FailStreak` gives up
 * after repeated playback failures. Each queue comes from `queue()`, seeded with `Random(7)` so
 * shuffles repeat between runs, and `set()` runs before any navigation. Each test chains calls on
 * one queue, so every assertion depends on the state the earlier calls left.
 */
package com.ixsarix.sonoteca.core

import com.ixsarix.sonoteca.core.player.FailStreak
import com.ixsarix.sonoteca.core.player.PlayQueue
import com.ixsarix.sonoteca.core.player.QueueEnd
import com.ixsarix.sonoteca.core.player.RepeatMode
import com.ixsarix.sonoteca.core.player.StillThere
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class PlayerRulesTest {
    private fun queue(vararg ids: Long, start: Int = 0) = PlayQueue(Random(7)).apply { set(ids.toList(), start) }

    @Test fun nextStopsAtTheEndOnlyWhenAutomaticWithoutRepeat() {
        // Starting on the last item, an automatic advance ends the queue while a user skip wraps
        // to the first item.
        val q = queue(1, 2, 3, start = 2)
        assertNull(q.next(auto = true))
        assertEquals(1L, q.next(auto = false))
        q.jumpTo(2); q.repeat = RepeatMode.ALL
        // Under repeat ALL the automatic advance also wraps.
        assertEquals(1L, q.next(auto = true))
        q.repeat = RepeatMode.ONE
        // Under ONE an automatic advance replays the current item, while a user skip still moves
        // on.
        assertEquals(1L, q.next(auto = true))
        assertEquals(2L, q.next(auto = false))
    }

    @Test fun previousRestartsAfterThreeSecondsAndWrapsOnlyUnderRepeatAll() {
        val q = queue(1, 2, 3, start = 1)
        // With five seconds played, `previous` restarts the current item; with no position it
        // steps back, stays on the first item, and wraps to the last only under ALL.
        assertEquals(2L, q.previous(positionMs = 5_000))
        assertEquals(1L, q.previous())
        assertEquals(1L, q.previous())
        q.repeat = RepeatMode.ALL
        assertEquals(3L, q.previous())
    }

    @Test fun shuffleKeepsTheCurrentTrackOnTopAndUnshuffleRestoresOrder() {
        val q = queue(1, 2, 3, 4, 5, start = 2)
        // Shuffling moves the current item to index 0 and keeps the same set of ids; shuffling off
        // restores the original order with the current item kept.
        q.toggleShuffle()
        assertEquals(3L, q.current); assertEquals(0, q.index)
        assertEquals(setOf(1L, 2L, 3L, 4L, 5L), q.items.toSet())
        q.toggleShuffle()
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L), q.items)
        assertEquals(3L, q.current)
    }

    @Test fun removeAndPlayNextKeepTheCurrentTrack() {
        val q = queue(1, 2, 3, start = 1)
        // `playNext` inserts directly after the current item.
        q.playNext(9)
        assertEquals(listOf(1L, 2L, 9L, 3L), q.items)
        // Removing an item before the current one shifts the index, so 2 stays current.
        q.remove(0)
        assertEquals(2L, q.current)
        // Removing the current item when it is last makes the item before it, 9, current.
        q.jumpTo(2); q.remove(2)
        assertEquals(9L, q.current)
        // Ids outside the set are dropped; 1 was already gone, and the current 9 gives way to the
        // remaining 2.
        q.retainOnly(setOf(2L, 1L))
        assertEquals(listOf(2L), q.items)
        assertEquals(2L, q.current)
    }

    @Test fun moveKeepsTheCurrentTrackAndAnUnshuffledOrderKeepsTheMove() {
        val q = queue(1, 2, 3, 4, start = 1)
        // Each move keeps the current item current while its index changes, for example from 1 to
        // 0 here.
        q.move(0, 3)
        assertEquals(listOf(2L, 3L, 4L, 1L), q.items); assertEquals(2L, q.current)
        q.move(0, 2)
        assertEquals(listOf(3L, 4L, 2L, 1L), q.items); assertEquals(2L, q.current)
        q.move(3, 0)
        assertEquals(2L, q.current)
        // A target equal to the list size leaves the list as it was.
        q.move(0, 4)
        assertEquals(listOf(1L, 3L, 4L, 2L), q.items)
        // Shuffling on and off keeps the order left by the moves, not the order the queue was set
        // with.
        q.toggleShuffle(); q.toggleShuffle()
        assertEquals(listOf(1L, 3L, 4L, 2L), q.items); assertEquals(2L, q.current)
    }

    @Test fun queueEndStillThereAndFailStreak() {
        // Stop-at-end wins; otherwise an online current item continues with radio and an offline
        // one loops.
        assertEquals(QueueEnd.Action.STOP, QueueEnd.decide(currentOnline = true, stopAtEnd = true))
        assertEquals(QueueEnd.Action.RADIO, QueueEnd.decide(currentOnline = true, stopAtEnd = false))
        assertEquals(QueueEnd.Action.LOOP, QueueEnd.decide(currentOnline = false, stopAtEnd = false))

        // Exactly 30 minutes is due and 29 is not; a setting of 0 is never due, however long the
        // gap.
        assertFalse(StillThere.due(0, 29 * 60_000L, 30))
        assertTrue(StillThere.due(0, 30 * 60_000L, 30))
        assertFalse(StillThere.due(0, Long.MAX_VALUE / 2, 0))

        // With max 2, the first two failures allow another try and the third does not. 1000 ms of
        // progress does not reset the streak, but 2500 ms does.
        val f = FailStreak(max = 2)
        assertTrue(f.fail()); assertTrue(f.fail()); assertFalse(f.fail())
        f.progressed(1_000); assertFalse(f.fail())
        f.progressed(2_500); assertTrue(f.fail())
    }
}
