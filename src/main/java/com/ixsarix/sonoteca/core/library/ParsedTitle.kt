/*
 * Holds a title and an optional artist, as produced by TagParser.
 */
package com.ixsarix.sonoteca.core.library

data class ParsedTitle(val title: String, val artist: String?)
