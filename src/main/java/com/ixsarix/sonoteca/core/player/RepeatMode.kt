/*
 * Repeat modes, where cycle steps from OFF to ALL to ONE and back to OFF.
 */
package com.ixsarix.sonoteca.core.player

enum class RepeatMode { OFF, ALL, ONE;
    fun cycle(): RepeatMode = when (this) { OFF -> ALL; ALL -> ONE; ONE -> OFF }
}
