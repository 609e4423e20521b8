package com.ixsarix.sonoteca

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import com.ixsarix.sonoteca.player.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Host side: the media session service runs and binds as on a device, for the engine's controller.
 * Destroy the returned controller after the test (the session registry outlives the test's app).
 */
fun hostPlaybackService(app: Application): ServiceController<PlaybackService> {
    val controller = Robolectric.buildService(PlaybackService::class.java).create()
    val binder = controller.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    return controller
}
