package com.ixsarix.sonoteca.ui

/** Content type del ítem en la posición dada: aplica el del caller al elemento de [items]. */
internal class PlaylistPickerItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? by { i -> contentType(items[i]) }
