package com.ixsarix.sonoteca.ui

// Tipo de contenido por defecto de los ítems del picker: siempre null.
internal object PlaylistPickerDefaultContentType : (Any) -> Any? by { null }
