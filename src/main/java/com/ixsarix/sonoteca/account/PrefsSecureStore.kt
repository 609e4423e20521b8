package com.ixsarix.sonoteca.account

import android.content.Context
import com.ixsarix.sonoteca.core.auth.SecureStore

/** La sesión en las preferencias privadas de la app; null borra la clave. */
class PrefsSecureStore(context: Context) : SecureStore {
    private val prefs = context.getSharedPreferences("cuenta", Context.MODE_PRIVATE)

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.commit()
    }
}
