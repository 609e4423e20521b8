package com.ixsarix.sonoteca.ui

/** A server failure: which action failed, whether the server was unreachable, and the retry to run. */
data class ServerProblem(val action: String, val offline: Boolean, val retry: () -> Unit)
