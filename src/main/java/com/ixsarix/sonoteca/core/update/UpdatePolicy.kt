/*
 * Holds the pure decisions of the in-app updater: numeric version comparison, URL and host checks,
 * choosing a download mode, matching the downloaded file and APK against what was announced and
 * installed, and throttling checks. Every function depends only on its arguments and constants, so
 * calls need no particular order. mode decides whether the IN_APP path applies, and that path
 * relies on downloadMatches and verifyApk.
 */
package com.ixsarix.sonoteca.core.update

import java.util.Locale

/// Decisiones PURAS del update in-app (sin Android): comparar versiones,
/// validar el destino de descarga y decidir si toca revisar. Todo testeable
/// en JVM.
object UpdatePolicy {

    /// Comparación de versiones "a.b.c" SOLO por números. A
    /// diferencia de String.compareTo (lexicográfico, donde "10.0" < "9.0"),
    /// esto es numérico por componente; lo que va tras el primer '-'
    /// ("-beta") se corta antes de partir y un componente no numérico cuenta
    /// como 0. Devuelve <0 si a < b, 0 si iguales, >0 si a > b.
    fun compare(a: String, b: String): Int {
        // Cuts any suffix from the first '-', splits on dots and maps each piece to an Int, so
        // "1.2.x-beta" becomes [1, 2, 0].
        fun parts(s: String): List<Int> =
            s.substringBefore('-').split('.').map { it.trim().toIntOrNull() ?: 0 }
        val pa = parts(a)
        val pb = parts(b)
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            // The shorter list is padded with zeros, so "1.2" equals "1.2.0". compare("1.10",
            // "1.9") compares 10 with 9 and returns a positive value.
            val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /// ¿Hay versión nueva? Solo si el candidato es ESTRICTAMENTE mayor que
    /// la instalada. Igual/menor no cuenta como update.
    fun isNewer(candidate: String, installed: String): Boolean =
        compare(candidate, installed) > 0

    /// El destino de descarga tiene que ser https (sin distinguir mayúsculas)
    /// y tener algo después del esquema.
    fun isAllowedUrl(url: String?): Boolean {
        val t = url?.trim() ?: return false
        // A length over 8 requires at least one character after the eight-character prefix.
        // Surrounding spaces are trimmed first.
        return t.lowercase(Locale.ROOT).startsWith("https://") && t.length > 8
    }

    /// Host exacto donde vive el APK. Si viene otro no confiamos en bajar ni
    /// instalar desde ahí.
    const val DOWNLOAD_HOST = "descargas.example"

    /// true si la URL es https y su host es EXACTAMENTE el de descarga. Se
    /// extrae el host a mano (sin android.net.Uri → testeable en JVM) y se
    /// exige coincidencia exacta, no sufijo ni prefijo.
    /// Con userinfo (user@host) el host real es el de después del @.
    fun isDownloadHost(url: String?): Boolean {
        if (!isAllowedUrl(url)) return false
        val host = url!!.trim()
            .substringAfter("://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('@')   // tras userinfo va el host
            .substringBefore(':')      // sin puerto
            .lowercase(Locale.ROOT)
        return host == DOWNLOAD_HOST
    }

    /// SHA-256 hex de 64 caracteres (acepta mayúsculas).
    fun isSha256(s: String?): Boolean =
        s != null && s.lowercase(Locale.ROOT).matches(Regex("^[0-9a-f]{64}$"))

    /// Modo de descarga según confianza. IN_APP solo si hay URL a host
    /// CONFIABLE + SHA-256 válido: ahí verificamos el APK bajado y
    /// instalamos dentro de Sonoteca. BROWSER = solo destino https sin
    /// SHA (abrir normal). NONE = no ofrecer nada.
    enum class Mode { IN_APP, BROWSER, NONE }

    fun mode(url: String?, sha256: String?): Mode = when {
        isSha256(sha256) && isDownloadHost(url) -> Mode.IN_APP
        // A present but malformed hash gives NONE, not BROWSER, because BROWSER needs the hash to
        // be absent.
        sha256 == null && isAllowedUrl(url) -> Mode.BROWSER
        else -> Mode.NONE
    }

    /// Integridad del APK bajado contra lo anunciado: SHA-256
    /// (case-insensitive) y tamaño SOLO si vino.
    fun downloadMatches(expectedSha256: String, expectedSize: Long?, actualSha256: String, actualSize: Long): Boolean =
        actualSha256.equals(expectedSha256, ignoreCase = true) &&
            (expectedSize == null || expectedSize == actualSize)

    /// Verifica un APK bajado contra la versión instalada (la confiable).
    /// Orden estricto: mismo paquete, mismo conjunto de firmas (no vacío,
    /// sin distinguir mayúsculas) y versionCode mayor.
    fun verifyApk(installed: ApkFacts, downloaded: ApkFacts): ApkCheck = when {
        downloaded.packageName != installed.packageName -> ApkCheck.WrongPackage
        // Signatures are compared as lowercase sets, so order and case are ignored, but an extra
        // or missing certificate fails.
        downloaded.signatures.isEmpty() ||
            downloaded.signatures.map { it.lowercase(Locale.ROOT) }.toSet() !=
                installed.signatures.map { it.lowercase(Locale.ROOT) }.toSet() -> ApkCheck.WrongSignature
        // This is reached only when package and signatures match, and an equal versionCode is
        // rejected too.
        downloaded.versionCode <= installed.versionCode -> ApkCheck.NotNewer
        else -> ApkCheck.Ok
    }

    /// Throttle ≤1 revisión al día. Manual SIEMPRE revisa. Si el
    /// reloj retrocedió (nowMs < last), NO silenciamos todo el día: revisamos.
    const val DAY_MS = 86_400_000L

    /**
     * A lastCheckMs of zero or less counts as never checked. With last=1000 and now=500 the result
     * is true, because the clock moved back.
     */
    fun shouldCheck(lastCheckMs: Long, nowMs: Long, manual: Boolean): Boolean =
        manual || lastCheckMs <= 0L || nowMs - lastCheckMs >= DAY_MS || nowMs < lastCheckMs
}
