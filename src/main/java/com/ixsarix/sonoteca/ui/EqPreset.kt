package com.ixsarix.sonoteca.ui

/** Preset de ecualizador: curva de ganancia en dB + graves. */
private data class EqPreset(val name: String, val gainDb: (Double) -> Double, val bass: Int)
