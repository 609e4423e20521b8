package com.ixsarix.sonoteca.data

import android.net.Uri
import androidx.room.TypeConverter

/** Tipos que Room no guarda por sí mismo. */
class Converters {
    @TypeConverter fun fromUri(uri: Uri?): String? = uri?.toString()
    @TypeConverter fun toUri(value: String?): Uri? = value?.let(Uri::parse)
}
