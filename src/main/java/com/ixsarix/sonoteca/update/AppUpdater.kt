/*
 * Downloads an update package, checks it against the expected hash and size and against the
 * installed app's identity, then hands it to the Android package installer. Control enters through
 * run, which moves the shared step flow from Idle through Downloading and Verifying to Installing,
 * NeedsPermission or Failed, so a UI can observe each stage. The download resumes from a partial
 * file and retries on I/O errors. The ready field carries the verified file from run to install.
 * install and onResume let the flow continue once the user grants permission to install unknown
 * apps.
 */
package com.ixsarix.sonoteca.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.ixsarix.sonoteca.core.auth.UpdateInfo
import com.ixsarix.sonoteca.core.update.ApkCheck
import com.ixsarix.sonoteca.core.update.ApkFacts
import com.ixsarix.sonoteca.core.update.UpdatePolicy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Suffix of the in-progress file; the cache cleanup in descargar spares it so an interrupted
 * download can resume.
 */
private const val PARTE = ".part"

/**
 * Descarga la APK, la verifica completa y la entrega al instalador de Android.
 */
class AppUpdater(private val context: Context) {
    private val http =
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

    /**
     * Single source of truth for progress; only this class writes it, and callers read the
     * read-only step view.
     */
    private val _step = MutableStateFlow<UpdateStep>(UpdateStep.Idle)
    val step: StateFlow<UpdateStep> = _step.asStateFlow()

    /**
     * Same folder that clearCache removes, so both must keep the name in sync.
     */
    private val dir = File(context.cacheDir, "actualizacion")

    /**
     * Leaves a running download's state untouched so its progress is not overwritten with Idle.
     */
    fun reset() {
        if (_step.value !is UpdateStep.Downloading) _step.value = UpdateStep.Idle
    }

    /**
     * Order matters: policy gate, download, hash and size check, package identity check, and only
     * then install.
     */
    suspend fun run(info: UpdateInfo) {
        val sha256 = info.sha256
        if (UpdatePolicy.mode(info.downloadUrl, sha256) != UpdatePolicy.Mode.IN_APP ||
            sha256 == null
        ) {
            // Sin hash conocido no se baja ni se instala nada desde la app.
            _step.value = UpdateStep.Failed(
                "Esta actualización no se puede instalar desde la app. Descárgala desde la web de Sonoteca.",
            )
            return
        }
        // Strips every character except letters, digits and dots, so "1.2.0-beta/x" becomes
        // "1.2.0betax"; the name stays stable across attempts, which lets a later run reuse or
        // resume it.
        val archivo = File(dir, "sonoteca-actualizacion-${info.version.replace(Regex("[^0-9A-Za-z.]"), "")}.apk")

        // Every failure, including the host SecurityException, ends in the same network message.
        // A cancellation goes on to the caller, leaving the step idle so a later run can start.
        try {
            descargar(info.downloadUrl, archivo)
        } catch (e: CancellationException) {
            _step.value = UpdateStep.Idle
            throw e
        } catch (e: Exception) {
            _step.value = UpdateStep.Failed("No se pudo descargar la actualización. Revisa tu conexión e inténtalo de nuevo.")
            return
        }

        _step.value = UpdateStep.Verifying

        // Primero lo que baja del servidor, luego lo que contiene el propio archivo.
        if (!withContext(Dispatchers.IO) { UpdatePolicy.downloadMatches(sha256, info.size, sha256(archivo), archivo.length()) }) {
            // Deleting matters because descargar skips any existing non-empty file, so a bad file
            // would otherwise be reused forever.
            archivo.delete()
            _step.value = UpdateStep.Failed("La descarga no es válida, inténtalo de nuevo.")
            return
        }
        // Runs on IO because reading the archive with PackageManager touches the disk.
        val comprobacion = withContext(Dispatchers.IO) { verify(archivo) }
        if (comprobacion != ApkCheck.Ok) {
            archivo.delete()
            _step.value = UpdateStep.Failed(comprobacion.message ?: "No se pudo verificar la actualización.")
            return
        }

        // Set only after both checks pass; install refuses to run while this is null.
        ready = archivo
        install()
    }

    private var ready: File? = null

    private suspend fun descargar(url: String, destino: File) = withContext(Dispatchers.IO) {
        dir.mkdirs()
        // Se borra todo lo que no sea esta descarga o su parte a medias.
        dir.listFiles()
            ?.filter { it.name != destino.name && it.name != "${destino.name}$PARTE" }
            ?.forEach { it.delete() }
        // APK ya bajada: no se vuelve a bajar.
        if (destino.exists() && destino.length() > 0) return@withContext

        // Se baja a un `.part`, nunca encima del destino, para que una descarga a medias no
        // parezca completa.
        val parte = File(dir, destino.name + PARTE)
        // Only IOException is retried: up to three retries with waits of 1500, 3000 and 4500 ms,
        // and the fourth failure is rethrown to run.
        var intento = 0
        while (true) {
            try {
                // A leftover .part file gives the resume offset; with no such file, the download
                // starts from zero.
                var inicio = if (parte.exists()) parte.length() else 0L
                val peticion = Request.Builder().url(url)
                // Se reanuda desde lo ya bajado.
                if (inicio > 0) peticion.header("Range", "bytes=$inicio-")
                http.newCall(peticion.build()).execute().use { respuesta ->
                    if (!UpdatePolicy.isDownloadHost(respuesta.request.url.toString())) {
                        // Checks the final URL after any redirects, not only the one requested.
                        throw SecurityException("Enlace fuera de Portal Ejemplo")
                    }
                    // A 206 status means the server honoured the Range header, so bytes continue
                    // from inicio.
                    val parcial = respuesta.code == 206
                    if (!respuesta.isSuccessful) throw IOException("HTTP ${respuesta.code}")
                    val cuerpo = respuesta.body ?: throw IOException("Respuesta vacía")
                    // Si el servidor ignora el rango, se empieza de cero.
                    if (!parcial) inicio = 0L
                    // The body length covers only the remaining bytes. With 1000 bytes on disk and
                    // a Content-Length of 4000, total is 5000. An unknown length gives null, and
                    // progress is then reported without a fraction.
                    val total = cuerpo.contentLength().takeIf { it > 0 }?.plus(inicio)
                    // setLength cuts off anything past inicio, so a full restart does not keep
                    // stale trailing bytes.
                    RandomAccessFile(parte, "rw").use { raf ->
                        raf.setLength(inicio)
                        raf.seek(inicio)
                        var hecho = inicio
                        val buf = ByteArray(64 * 1024)
                        cuerpo.byteStream().use { input ->
                            while (true) {
                                if (!coroutineContext.isActive) throw IOException("Cancelado")
                                val n = input.read(buf)
                                if (n < 0) break
                                raf.write(buf, 0, n)
                                hecho += n
                                // The fraction is clamped to 0–1 in case the server sends more
                                // bytes than announced.
                                _step.value = UpdateStep.Downloading(
                                    total?.let { (hecho.toFloat() / it).coerceIn(0f, 1f) },
                                )
                            }
                        }
                    }
                }
                // The rename happens only after the whole body was written, so the destination
                // never holds a partial download.
                if (!parte.renameTo(destino)) throw IOException("No se pudo guardar el archivo")
                return@withContext
            } catch (e: IOException) {
                intento++
                if (intento > 3) throw e
                delay(intento * 1500L)
            }
        }
    }

    /**
     * Streams the file in 256 KB chunks and returns lowercase hex, the format
     * UpdatePolicy.downloadMatches compares against.
     */
    private fun sha256(f: File): String {
        val d = java.security.MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(256 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                d.update(buf, 0, n)
            }
        }
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    /** Verifica antes de entregar: un archivo corrupto no debe llegar al instalador. */
    private fun verify(apk: File): ApkCheck {
        val pm = context.packageManager
        val flags = if (android.os.Build.VERSION.SDK_INT >= 28) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        // A file that PackageManager cannot parse is reported as the wrong package.
        val nueva = pm.getPackageArchiveInfo(apk.absolutePath, flags) ?: return ApkCheck.WrongPackage
        // The installed app supplies the reference package name, signers and version for
        // UpdatePolicy.verifyApk.
        val instalada = pm.getPackageInfo(context.packageName, flags)
        return UpdatePolicy.verifyApk(facts(instalada), facts(nueva))
    }

    private fun facts(p: PackageInfo): ApkFacts {
        // With several signers, every content signer is kept. Otherwise only the last entry of the
        // signing history, the current certificate, is kept.
        val firmas = if (android.os.Build.VERSION.SDK_INT >= 28) {
            p.signingInfo?.let {
                if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory?.takeLast(1)?.toTypedArray()
            } ?: emptyArray()
        } else {
            @Suppress("DEPRECATION") (p.signatures ?: emptyArray())
        }
        // Each certificate becomes a SHA-256 hex fingerprint. Duplicates collapse into the set.
        val huellas = firmas.map {
            java.security.MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
                .joinToString("") { b -> "%02x".format(b) }
        }.toSet()
        // Uses the long version code where available, so codes above the int range compare
        // correctly.
        val code = if (android.os.Build.VERSION.SDK_INT >= 28) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong()
        return ApkFacts(packageName = p.packageName, versionCode = code, signatures = huellas)
    }

    /**
     * Entrega la APK ya verificada al instalador. Sin permiso para instalar apps desconocidas se
     * pasa a [UpdateStep.NeedsPermission].
     */
    fun install() {
        // Does nothing unless run has finished verifying a file.
        val apk = ready ?: return
        val pm = context.packageManager
        // Stops here without the unknown-sources grant; onResume retries once the grant exists.
        if (!pm.canRequestPackageInstalls()) {
            _step.value = UpdateStep.NeedsPermission
            return
        }
        // The authority must match a FileProvider declared with this name, and the file must lie
        // inside its configured paths.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.actualizacion",
            apk,
        )
        // El instalador necesita leer el URI del FileProvider y se abre en una tarea nueva.
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_ACTIVITY_NEW_TASK,
            )
            .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
            .putExtra(Intent.EXTRA_RETURN_RESULT, false)
        // Installing only means the installer screen opened; the outcome of the installation is
        // not observed here.
        runCatching { context.startActivity(intent) }
            .onSuccess { _step.value = UpdateStep.Installing }
            .onFailure {
                _step.value = UpdateStep.Failed("No se pudo abrir el instalador de Android.")
            }
    }

    /**
     * Opens the unknown-sources settings page for this package; the caller starts it and onResume
     * checks on return.
     */
    fun permissionIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Al volver de conceder el permiso de instalar apps: si quedó, se continúa. */
    fun onResume() {
        // Continues only when waiting for permission and the permission is now granted.
        if (_step.value == UpdateStep.NeedsPermission && context.packageManager.canRequestPackageInstalls()) {
            install()
        }
    }

    companion object {
        /** Borra las descargas de actualización que queden. */
        fun clearCache(context: Context) {
            // Removes finished and partial downloads alike, so a later run starts from zero.
            File(context.cacheDir, "actualizacion").deleteRecursively()
        }
    }
}
