/*
 * STAND-IN for NewPipe Extractor (not served by any registry reachable here): only the classes and
 * members that the app's online/OnlineSource.kt calls, written from those calls. They do their work
 * for real against the YouTube stand-in (stubs/servers/.../YouTubeServer.kt): every request goes
 * through the Downloader handed to NewPipe.init, and its JSON answers are parsed into these types.
 */
package org.schabi.newpipe.extractor.search

import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.StreamingService

class SearchQueryHandler(val searchString: String, val contentFilters: List<String>, val sortFilter: String)

class SearchInfo(val searchString: String, val relatedItems: List<InfoItem>) {
    companion object {
        fun getInfo(service: StreamingService, query: SearchQueryHandler): SearchInfo {
            val o = service.fetch(
                "/api/search", "q" to query.searchString, "filter" to query.contentFilters.joinToString(","),
                "gl" to (NewPipe.preferredContentCountry?.countryCode ?: ""),
            )
            return SearchInfo(query.searchString, service.items(o, "items"))
        }
    }
}
