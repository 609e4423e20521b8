/*
 * Serializable record of one error: when, where, and its message.
 */
package com.ixsarix.sonoteca.core.support

import kotlinx.serialization.Serializable

@Serializable
data class RecentError(
    val at: String,
    val where: String,
    val message: String,
)
