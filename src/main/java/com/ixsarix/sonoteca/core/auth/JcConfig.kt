/*
 * Holds the account server settings and builds the browser URLs for upgrade and account pages from
 * a normalized base. Each URL carries the app slug as a query parameter, which OkHttp encodes.
 */
package com.ixsarix.sonoteca.core.auth

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Configuración del servidor de cuentas para Sonoteca. Las URLs se derivan
 * de [baseUrl] y se abren en el navegador.
 */
data class JcConfig(
    val baseUrl: String,
    val clientId: String,
    val appSlug: String = "sonoteca",
    val appVersion: String,
    val platform: String = "android",
) {
    /**
     * Trailing slashes are removed so that appending paths never produces a double slash.
     */
    val base: String get() = baseUrl.trimEnd('/')
    /**
     * A fixed value that ignores the other fields.
     */
    val redirectUri: String get() = "com.ixsarix.sonoteca:/oauth"

    /** Checkout de suscripción en el navegador (`/upgrade`). */
    fun upgradeUrl(plan: String = "premium"): String = "$base/upgrade"
        .toHttpUrl().newBuilder()
        .addQueryParameter("app", appSlug)
        .addQueryParameter("plan", plan)
        .build().toString()

    /** Página de cuenta en el navegador (`/cuenta`). */
    fun accountUrl(): String = "$base/cuenta"
        .toHttpUrl().newBuilder()
        .addQueryParameter("app", appSlug)
        .build().toString()
}
