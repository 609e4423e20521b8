/*
 * Lists the outcomes of checking a downloaded APK. Each rejection carries the text shown to the
 * user, and only Ok has no message.
 */
package com.ixsarix.sonoteca.core.update

/// Veredicto de verificar el APK descargado. Ok → se le cede al instalador.
enum class ApkCheck(val message: String?) {
    Ok(null),
    WrongPackage("El archivo descargado no es Sonoteca. No se instaló."),
    WrongSignature("La actualización no está firmada por Talleres Demo. No se instaló por seguridad."),
    NotNewer("Ya tienes esta versión o una más nueva.")
}
