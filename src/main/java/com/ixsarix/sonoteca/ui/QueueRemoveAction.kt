/*
 * Removes the queue entry at a fixed index whenever this lambda runs.
 */
package com.ixsarix.sonoteca.ui

internal class QueueRemoveAction(val vm: AppViewModel, val index: Int) : (() -> Unit) {
    override fun invoke() { vm.engine.removeFromQueue(index) }
}
