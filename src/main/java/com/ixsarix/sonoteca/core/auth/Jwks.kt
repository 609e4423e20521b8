package com.ixsarix.sonoteca.core.auth

import kotlinx.serialization.Serializable

/** Conjunto de claves públicas del servicio ({base}/.well-known/jwks.json). */
@Serializable
data class Jwks(val keys: List<Jwk> = emptyList())

/** Clave pública EC (P-256) con la que el servicio firma los certificados de plan. */
@Serializable
data class Jwk(
    val kty: String,
    val kid: String? = null,
    val crv: String? = null,
    val x: String = "",
    val y: String = "",
)
