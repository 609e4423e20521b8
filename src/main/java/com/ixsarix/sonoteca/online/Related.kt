package com.ixsarix.sonoteca.online

/** Lo relacionado con un video: otros videos y playlists. */
data class Related(val songs: List<OnlineItem>, val playlists: List<OnlineItem>)
