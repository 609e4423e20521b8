/*
 * Handles the broadcast from the "Continue" button of the still-there notice. When the intent's
 * action matches, it tells the shared playback engine to continue after the break; any other
 * action is ignored.
 */
package com.ixsarix.sonoteca.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixsarix.sonoteca.SonotecaApp

/** El botón "Continuar" del aviso "¿Sigues ahí?". */
class StillThereReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == StillThereNotice.ACTION_CONTINUE) {
            (context.applicationContext as SonotecaApp).container.engine.continueAfterBreak()
        }
    }
}
