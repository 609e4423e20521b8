/*
 * Starts DownloadService in the foreground. The service type goes to the three-argument
 * startForeground only from Android 10, where that overload exists; older versions use the
 * two-argument call.
 */
package com.ixsarix.sonoteca.data

import android.app.Notification
import android.os.Build
import com.ixsarix.sonoteca.download.DownloadService

/** Pasa el servicio a primer plano; el tipo de servicio solo existe desde API 29. */
object ForegroundStarter {
    fun start(service: DownloadService, id: Int, notification: Notification, type: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(id, notification, type)
        } else {
            service.startForeground(id, notification)
        }
    }
}
