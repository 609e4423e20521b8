/*
 * Declares the Room database holding songs, playlists, playlist items and play history, all
 * reached through one DAO. `create` opens the `biblioteca.db` file with the version 1 to 2
 * migration registered, so older installs gain the history table without losing data.
 */
package com.ixsarix.sonoteca.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [Song::class, Playlist::class, PlaylistSong::class, HistoryEntry::class],
    version = 2,
    exportSchema = false
)
/**
 * Room uses `Converters` for column types it cannot store directly.
 */
@TypeConverters(Converters::class)
abstract class SonotecaDb : RoomDatabase() {
    abstract fun dao(): LibraryDao

    companion object {
        // v2: historial. Sin fallbackToDestructiveMigration → si un schema cambia
        // sin migración, Room falla en vez de borrar silenciosamente la biblioteca.
        private val ADD_HISTORY = object : Migration(1, 2) {
            // Runs once, when a version 1 file is opened. The table and index must match the
            // `HistoryEntry` schema exactly, or Room's validation fails after migrating.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `history` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`key` TEXT NOT NULL, " +
                        "`songId` INTEGER, " +
                        "`youtubeId` TEXT, " +
                        "`title` TEXT NOT NULL, " +
                        "`artist` TEXT NOT NULL, " +
                        "`durationMs` INTEGER NOT NULL, " +
                        "`kind` TEXT NOT NULL, " +
                        "`playedAt` INTEGER NOT NULL)"
                )
                // The name `index_history_playedAt` follows Room's naming pattern, so it must
                // equal the index the entity declares.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_history_playedAt` ON `history` (`playedAt`)")
            }
        }

        /**
         * Each call builds a separate database instance, so callers keep one and share it.
         */
        fun create(context: Context): SonotecaDb =
            Room.databaseBuilder(context, SonotecaDb::class.java, "biblioteca.db")
                .addMigrations(ADD_HISTORY)
                .build()
    }
}
