package com.ixsarix.sonoteca.data

import android.net.Uri

/** Archivo hallado en la carpeta Sonoteca. */
data class FoundFile(val uri: Uri, val name: String, val video: Boolean)
