/*
 * Click handler that asks the view model to play the online result at index.
 */
package com.ixsarix.sonoteca.ui

internal class PlayOnlineAction(private val viewModel: AppViewModel, private val index: Int) :
    () -> Unit {
    override fun invoke() = viewModel.playOnline(index)
}
