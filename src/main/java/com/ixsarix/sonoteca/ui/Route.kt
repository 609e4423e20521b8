/*
 * Closed set of navigation destinations; only Playlist carries data, a Long id, so every other
 * route is a singleton.
 */
package com.ixsarix.sonoteca.ui

sealed interface Route {
    data object Songs : Route
    data object Library : Route
    data object Liked : Route
    data class Playlist(val id: Long) : Route

    data object Online : Route

    data object YoutubeConnect : Route

    data object Download : Route

    data object Settings : Route

    data object Support : Route
}
