/*
 * Click handler object that opens the given online item as a playlist through the view model.
 */
package com.ixsarix.sonoteca.ui

import com.ixsarix.sonoteca.online.OnlineItem

internal class OpenPlaylistAction(private val viewModel: AppViewModel, private val item: OnlineItem) :
    () -> Unit {
    override fun invoke() = viewModel.openOnlinePlaylist(item)
}
