package com.ixsarix.sonoteca.core.update

/// Los datos del APK que verificamos antes de instalar.
/// packageName + signatures + versionCode son los tres que gatean la
/// instalación. signatures son los SHA-256 hex del certificado de firma
/// (puede haber varios; el conjunto completo tiene que coincidir).
data class ApkFacts(
    val packageName: String,
    val versionCode: Long,
    val signatures: Set<String>
)
