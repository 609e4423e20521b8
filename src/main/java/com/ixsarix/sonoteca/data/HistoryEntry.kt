package com.ixsarix.sonoteca.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Tabla `history`: una reproducción (ver la migración 1→2 de [SonotecaDb]). */
@Entity(tableName = "history", indices = [Index("playedAt")])
data class HistoryEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val key: String,
    val songId: Long?,
    val youtubeId: String?,
    val title: String,
    val artist: String,
    val durationMs: Long,
    val kind: String,
    val playedAt: Long,
)
