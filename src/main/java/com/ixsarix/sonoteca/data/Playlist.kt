/*
 * Holds one playlist's id, name and creation time in epoch milliseconds.
 */
package com.ixsarix.sonoteca.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlists")
data class Playlist(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val createdAt: Long = System.currentTimeMillis()
)
