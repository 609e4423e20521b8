package com.ixsarix.sonoteca.ui

/** Estados de la escucha por voz. */
private enum class Listen { STARTING, LISTENING, THINKING, IDLE }
