/*
 * Holds one playlist's id, name and creation time in epoch milliseconds.
 */
package com.ixsarix.sonoteca.data

data class Playlist(
    val id: Long = 0,
    val name: String,
    val createdAt: Long = System.currentTimeMillis()
)
