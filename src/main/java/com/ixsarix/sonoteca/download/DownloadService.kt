/*
 * Keeps the app in the foreground while downloads run and stops itself once the download state
 * reports that nothing is running. Each start command posts an ongoing low-importance notification
 * through ForegroundStarter as a data-sync foreground service. It then launches a main-thread
 * coroutine that waits for the first download state with running false and calls stopSelf. All
 * start commands share one scope, and onDestroy cancels it, so any waiter still pending ends with
 * the service.
 */
package com.ixsarix.sonoteca.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.ixsarix.sonoteca.R
import com.ixsarix.sonoteca.SonotecaApp
import com.ixsarix.sonoteca.data.ForegroundStarter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Mantiene viva la app en primer plano mientras hay descargas; se va sola al terminar. */
class DownloadService : Service() {
    /**
     * SupervisorJob keeps one failed waiter from cancelling the scope for later ones, and
     * Dispatchers.Main makes stopSelf run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists does not make a second channel, so this runs
        // safely on every start command.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Descargas", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Descargando…")
            .setOngoing(true)
            .build()
        // The service goes to the foreground before the wait starts, so it is already in the
        // foreground for the whole download.
        ForegroundStarter.start(this, ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        scope.launch {
            (application as SonotecaApp).container.downloads.state.first { !it.running }
            stopSelf()
        }
        // If the system kills the service, it is not recreated; the next download has to start it
        // again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope drops any waiter that has not yet seen running become false.
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val ID = 4712
        const val CHANNEL = "descargas"
    }
}
