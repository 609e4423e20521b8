/*
 * STAND-IN for NewPipe Extractor (not served by any registry reachable here): only the classes and
 * members that the app's online/OnlineSource.kt calls, written from those calls. They do their work
 * for real against the YouTube stand-in (stubs/servers/.../YouTubeServer.kt): every request goes
 * through the Downloader handed to NewPipe.init, and its JSON answers are parsed into these types.
 */
package org.schabi.newpipe.extractor.localization

data class Localization(val languageCode: String, val countryCode: String)

data class ContentCountry(val countryCode: String)
