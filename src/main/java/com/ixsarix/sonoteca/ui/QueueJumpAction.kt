/*
 * Jumps playback to a fixed queue index whenever this click lambda runs.
 */
package com.ixsarix.sonoteca.ui

internal class QueueJumpAction(val vm: AppViewModel, val index: Int) : (() -> Unit) {
    override fun invoke() { vm.engine.jumpTo(index) }
}
