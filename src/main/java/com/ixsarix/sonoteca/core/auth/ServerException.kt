package com.ixsarix.sonoteca.core.auth

/** El backend respondió pero rechazó la operación o falló, con un [code] opcional (0 por defecto). */
class ServerException(message: String, val code: Int = 0) : Exception(message)
