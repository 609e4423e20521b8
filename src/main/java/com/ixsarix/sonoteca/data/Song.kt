/*
 * Defines one row of the `songs` library table, where the sign of the id separates online items
 * from locally saved ones. `onlineId` turns a `youtubeId` into a negative id that never collides
 * with the positive ids Room generates.
 */
package com.ixsarix.sonoteca.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Tabla `songs`: la librería. Una fila por ítem que vive dentro de la app.
 *
 *  - id negativo  → ítem online (ver [onlineId]).
 *  - id positivo  → ítem guardado localmente.
 *
 * `kind` define el tipo de medio: "audio" o "video".
 */
@Entity(tableName = "songs")
data class Song(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uri: String,
    val title: String,
    val artist: String,
    val album: String = "",
    val durationMs: Long = 0,
    val sourceUrl: String? = null, // URL de origen, nullable
    val youtubeId: String? = null, // id del video de origen
    val liked: Boolean = false,
    val playCount: Int = 0,
    val lastPlayed: Long? = null,
    val addedAt: Long = System.currentTimeMillis(),
    val kind: String = KIND_AUDIO
) {
    val isOnline: Boolean get() = id < 0
    val isVideo: Boolean get() = kind == KIND_VIDEO

    /**
     * `onlineId` masks the hash to 0..4294967295, negates it and subtracts one, so results span -1
     * to -4294967296; hash 0 gives -1 and hash -1 gives -4294967296.
     */
    companion object {
        const val KIND_AUDIO = "audio"
        const val KIND_VIDEO = "video"

        /** ID estable y negativo para un ítem online, a partir de su youtubeId. */
        fun onlineId(youtubeId: String): Long =
            -(youtubeId.hashCode().toLong() and 0xFFFFFFFFL) - 1L
    }
}
