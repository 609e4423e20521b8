package com.ixsarix.sonoteca.core.auth

/**
 * Información de una versión más reciente disponible.
 */
data class UpdateInfo(
    val version: String,
    val notes: String?,
    val downloadUrl: String,
    val mandatory: Boolean,
    val sha256: String? = null,
    val size: Long? = null,
)
