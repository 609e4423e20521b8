package com.ixsarix.sonoteca.ui

/** Preset de ecualizador: curva de ganancia en dB + graves. */
internal data class EqPreset(val name: String, val gainDb: (Double) -> Double, val bass: Int)
