package com.ixsarix.sonoteca.core.auth

/** La sesión expiró; el usuario debe volver a autenticarse. */
class SessionExpiredException(message: String) : Exception(message)
