/*
 * Exposes app settings and small pieces of state as typed properties backed by one
 * SharedPreferences file. Each getter reads the stored value on every access and falls back to a
 * fixed default when the key is absent. Each setter writes a single key with apply(), so later
 * reads see the change at once while the disk write happens in the background. The EQ band levels
 * are stored as a comma-joined string and parsed back, skipping entries that are not integers, so
 * an empty value gives an empty list.
 */
package com.ixsarix.sonoteca.data

import android.content.Context
import android.content.SharedPreferences

/** Preferencias simples (SharedPreferences) para ajustes y estado. */
class Settings(context: Context) {
    /**
     * Every property goes through this one instance and nothing is cached in fields, so a value
     * written through another Settings object on the same file shows up on the next read.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Defaults to 0.8f, and no range is enforced on write.
     */
    var volume: Float
        get() = prefs.getFloat("volume", 0.8f)
        set(v) = prefs.edit().putFloat("volume", v).apply()

    /**
     * Defaults to false when never set.
     */
    var shuffle: Boolean
        get() = prefs.getBoolean("shuffle", false)
        set(v) = prefs.edit().putBoolean("shuffle", v).apply()

    /**
     * Stored as free text, not checked against any fixed set of modes; the elvis keeps the result
     * a non-null String.
     */
    var repeat: String
        get() = prefs.getString("repeat", "OFF") ?: "OFF"
        set(v) = prefs.edit().putString("repeat", v).apply()

    /** Calidad de audio elegida. Por defecto "media". */
    var audioQuality: String
        get() = prefs.getString("q_audio", "media") ?: "media"
        set(v) = prefs.edit().putString("q_audio", v).apply()

    /**
     * Kept as a string with default "480", like the other text settings.
     */
    var videoQuality: String
        get() = prefs.getString("q_video", "480") ?: "480"
        set(v) = prefs.edit().putString("q_video", v).apply()

    /** Crossfade (transición entre canciones). Por defecto ON. */
    var crossfade: Boolean
        get() = prefs.getBoolean("crossfade", true)
        set(v) = prefs.edit().putBoolean("crossfade", v).apply()

    /** EQ por bandas. OFF por defecto. */
    var eqEnabled: Boolean
        get() = prefs.getBoolean("eq_on", false)
        set(v) = prefs.edit().putBoolean("eq_on", v).apply()

    /** Niveles de las bandas del EQ, guardados separados por comas. */
    var eqLevels: List<Int>
        get() = (prefs.getString("eq_levels", "") ?: "")
            .split(',').mapNotNull { it.trim().toIntOrNull() }
        set(v) = prefs.edit().putString("eq_levels", v.joinToString(",")).apply()

    /** Refuerzo de bajos. */
    var bassStrength: Int
        get() = prefs.getInt("bass", 0)
        set(v) = prefs.edit().putInt("bass", v).apply()

    /** Historial de búsquedas en línea. */
    var onlineHistory: String
        get() = prefs.getString("online_history", "") ?: ""
        set(v) = prefs.edit().putString("online_history", v).apply()

    /** Si ya se pidió el permiso de almacenamiento. */
    var askedStorage: Boolean
        get() = prefs.getBoolean("asked_storage", false)
        set(v) = prefs.edit().putBoolean("asked_storage", v).apply()

    /** Minutos antes de preguntar "¿Sigue ahí?". Por defecto 30 min. */
    var stillThereMinutes: Int
        get() = prefs.getInt("still_there", 30)
        set(v) = prefs.edit().putInt("still_there", v).apply()

    /** Última vez que se chequeó una actualización. */
    var lastUpdateCheck: Long
        get() = prefs.getLong("last_update_check", 0L)
        set(v) = prefs.edit().putLong("last_update_check", v).apply()

    /** Tema visual. Por defecto 0. */
    var theme: Int
        get() = prefs.getInt("theme", 0)
        set(v) = prefs.edit().putInt("theme", v).apply()

    /** Modo "solo sonoteca". OFF por defecto. */
    var sonotecaOnly: Boolean
        get() = prefs.getBoolean("sonoteca_only", false)
        set(v) = prefs.edit().putBoolean("sonoteca_only", v).apply()

    /** Servidor de cuentas; vacío = el de los recursos (R.string.accounts_url). */
    var accountsUrl: String
        get() = prefs.getString("accounts_url", "") ?: ""
        set(v) = prefs.edit().putString("accounts_url", v).apply()
}
