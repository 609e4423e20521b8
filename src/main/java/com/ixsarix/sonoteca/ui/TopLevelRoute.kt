package com.ixsarix.sonoteca.ui

/** Rutas de primer nivel. */
internal val Route.isTopLevel: Boolean
    get() = this is Route.Online || this is Route.Download || this is Route.Library
