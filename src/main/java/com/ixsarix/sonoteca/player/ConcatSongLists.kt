package com.ixsarix.sonoteca.player

import com.ixsarix.sonoteca.data.Song

/** Une dos listas de canciones, la primera delante de la segunda. */
internal suspend fun concatSongLists(first: List<Song>, second: List<Song>): List<Song> = first + second
