package com.ixsarix.sonoteca.core.auth

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.util.Locale

/** Datos de perfil del usuario. */
data class Profile(
    val name: String?,
    val email: String?,
) {
    /** Primer nombre, p. ej. "Ana" para "Ana Pérez". */
    val firstName: String? get() = name?.trim()?.split(Regex("\\s+"))?.firstOrNull()?.takeIf { it.isNotBlank() }

    /** Inicial en mayúscula del nombre o, si falta, del correo; "?" si no hay ninguno. */
    val initial: String
        get() = (name ?: email)?.trim()?.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?"

    /** Serializa solo los campos presentes. */
    fun toJson(): String = JsonObject(
        buildMap<String, JsonElement> {
            name?.let { put("name", JsonPrimitive(it)) }
            email?.let { put("email", JsonPrimitive(it)) }
        },
    ).toString()

    companion object {
        /**
         * Extrae el perfil de una respuesta JSON, anidado bajo `user` o en la raíz. Recorta y
         * limita la longitud de cada campo; devuelve null si no hay nombre ni correo.
         */
        fun parse(obj: JsonObject?): Profile? {
            obj ?: return null
            val user = obj["user"] as? JsonObject ?: obj
            val name = user.str("name", 80)
            val email = user.str("email", 120)
            if (name == null && email == null) return null
            return Profile(name = name, email = email)
        }

        private fun JsonObject.str(key: String, max: Int): String? {
            val v = this[key] as? JsonPrimitive ?: return null
            if (!v.isString) return null
            return v.contentOrNull?.trim()?.take(max)?.ifEmpty { null }
        }
    }
}
