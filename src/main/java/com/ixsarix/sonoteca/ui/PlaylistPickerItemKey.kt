package com.ixsarix.sonoteca.ui

/** Key del ítem en la posición dada: aplica el key del caller al elemento de [items]. */
internal class PlaylistPickerItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any by { i -> key(items[i]) }
