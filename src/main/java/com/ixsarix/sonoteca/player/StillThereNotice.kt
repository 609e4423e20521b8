/*
 * Posts and removes a single notice saying music was paused after a stretch with no interaction.
 * It offers a Continue button that broadcasts to StillThereReceiver, and tapping the notice opens
 * MainActivity. show registers the channel, builds both PendingIntents, composes the text and
 * posts under a fixed ID. cancel removes the notice by that same ID, so a later show replaces the
 * notice instead of adding a second one.
 */
package com.ixsarix.sonoteca.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.ixsarix.sonoteca.MainActivity
import com.ixsarix.sonoteca.R
import com.ixsarix.sonoteca.core.player.StillThere

/** Aviso en la barra: "¿Sigues ahí?" con un botón para continuar. */
object StillThereNotice {
    /**
     * Shared by show and cancel; both must use the same value or cancel will not find the posted
     * notice.
     */
    private const val ID = 4711
    private const val CHANNEL = "descanso"
    /**
     * Public so other code can compare an incoming intent's action with this string.
     */
    const val ACTION_CONTINUE = "com.ixsarix.sonoteca.CONTINUAR"

    fun show(context: Context, next: String, minutes: Int) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Runs on every show; Android keeps an existing channel with this ID instead of adding
        // another, and the channel must exist before notify on newer versions.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Aviso de descanso", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "Pregunta si sigues escuchando después de un rato sin tocar nada" }
        )
        // Immutable, and FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and intent,
        // refreshing it rather than creating duplicates.
        val continueIntent = PendingIntent.getBroadcast(
            context, 1,
            Intent(context, StillThereReceiver::class.java).setAction(ACTION_CONTINUE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val openIntent = PendingIntent.getActivity(
            context, 2,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // StillThere.label turns minutes into text. A blank next adds nothing after "toques
        // nada."; next = "X" appends " Lo siguiente: X".
        val text = "Pausamos la música porque pasaron ${StillThere.label(minutes)} sin que toques nada." +
            if (next.isNotBlank()) " Lo siguiente: $next" else ""
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("¿Sigues ahí?")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(openIntent)
            .setAutoCancel(true)
            .addAction(0, "Continuar", continueIntent)
            .build()
        // Any exception from notify is caught and dropped, so show never fails its caller; the
        // notice is then simply not shown.
        runCatching { nm.notify(ID, notification) }
    }

    fun cancel(context: Context) =
        context.getSystemService(NotificationManager::class.java).cancel(ID)
}
