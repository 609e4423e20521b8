/*
 * Keeps a queue of track ids in two lists: base holds insertion order and order holds what
 * actually plays, with index pointing into order. Turning shuffle on moves the current track to
 * the top so playback carries on, and turning it off rebuilds order from base. next and previous
 * apply the repeat mode. Removal keeps index on the same track where it can.
 */
package com.ixsarix.sonoteca.core.player

import kotlin.random.Random

/**
 * Cola de reproducción con barajado. Esta clase no usa Android y por eso
 * es pura.
 */
class PlayQueue(private val random: Random = Random.Default) {

    private var base: List<Long> = emptyList()
    private var order: MutableList<Long> = mutableListOf()
    var index: Int = -1
        private set
    var shuffle: Boolean = false
        private set
    var repeat: RepeatMode = RepeatMode.OFF

    val current: Long? get() = order.getOrNull(index)
    val isEmpty: Boolean get() = order.isEmpty()
    val items: List<Long> get() = order.toList()

    fun set(ids: List<Long>, startIndex: Int = 0) {
        base = ids.toList()
        val startId = ids.getOrNull(startIndex)
        order = base.toMutableList()
        index = if (startId == null) -1 else startIndex
        // Shuffle survives a new set call: the starting track moves to position 0 and the rest are
        // shuffled.
        if (shuffle && startId != null) shuffleKeeping(startId)
    }

    fun toggleShuffle(): Boolean {
        shuffle = !shuffle
        val cur = current
        if (shuffle) {
            if (cur != null) shuffleKeeping(cur) else order.shuffle(random)
        } else {
            // De vuelta al orden de cola original, conservando la pista actual
            val keep = order.toSet()
            // playNext appends to base, so after unshuffling those tracks sit after the original
            // ones.
            order = base.filter { it in keep }.toMutableList()
            index = if (cur != null) order.indexOf(cur) else -1
        }
        return shuffle
    }

    private fun shuffleKeeping(currentId: Long) {
        val others = order.toMutableList().apply { remove(currentId) }
        others.shuffle(random)
        order = (listOf(currentId) + others).toMutableList() // la actual arriba
        index = 0
    }

    fun next(auto: Boolean = false): Long? {
        if (order.isEmpty()) return null
        // Only automatic advances repeat one track, so a manual skip still moves on.
        if (auto && repeat == RepeatMode.ONE) return current
        if (index + 1 < order.size) { index++; return current }
        return when {
            // A manual next always wraps to the first item, while an automatic one stops at the
            // end unless repeat is ALL.
            repeat != RepeatMode.OFF || !auto -> wrap() // envolver
            else -> null // fin de la cola
        }
    }

    private fun wrap(): Long? {
        index = 0
        return current
    }

    fun previous(positionMs: Long = 0): Long? {
        if (order.isEmpty()) return null
        if (positionMs > 3_000) return current // pasados 3 s, vuelve a la pista actual
        index = when {
            index > 0 -> index - 1
            // From the first item, previous goes to the last one only under repeat ALL and
            // otherwise stays at 0.
            repeat == RepeatMode.ALL -> order.size - 1
            else -> 0
        }
        return current
    }

    fun jumpTo(position: Int): Long? {
        if (position !in order.indices) return null
        index = position
        return current
    }

    /** "Reproducir a continuación". Cola vacía arranca la cola. */
    fun playNext(id: Long) {
        if (order.isEmpty()) { set(listOf(id)); return }
        order.add(index + 1, id)
        base = base + id
    }

    fun addToEnd(id: Long) {
        if (order.isEmpty()) { set(listOf(id)); return }
        order.add(id)
        base = base + id
    }

    fun remove(position: Int) {
        if (position !in order.indices) return
        val id = order.removeAt(position)
        base = base.toMutableList().apply { remove(id) }
        index = when {
            position < index -> index - 1
            // Removing the playing last item moves index to the new last one, or to -1 when the
            // queue empties.
            position == index && index >= order.size -> order.size - 1
            else -> index
        }
    }

    /**
     * Moves the item at [from] to [to] in the playing order; index stays on the current item. With
     * shuffle off the original order takes the move too, so turning shuffle off again keeps it.
     */
    fun move(from: Int, to: Int) {
        if (from !in order.indices || to !in order.indices) return
        order.add(to, order.removeAt(from))
        index = when {
            from == index -> to
            from < index && to >= index -> index - 1
            from > index && to <= index -> index + 1
            else -> index
        }
        if (!shuffle) base = order.toList()
    }

    /** Fuera de la cola lo que no esté en [valid]. */
    fun retainOnly(valid: Set<Long>) {
        val cur = current
        order = order.filter { it in valid }.toMutableList()
        base = base.filter { it in valid }
        index = when {
            // Otherwise index is only clamped to the new end. With 3 survivors, index 5 becomes 2,
            // and whatever track now sits there becomes current.
            cur != null && cur in valid -> order.indexOf(cur)
            else -> index.coerceAtMost(order.size - 1)
        }
    }
}
