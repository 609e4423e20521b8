package com.ixsarix.sonoteca

import android.app.Application
import com.ixsarix.sonoteca.account.AccountManager
import com.ixsarix.sonoteca.data.LibraryRepository
import com.ixsarix.sonoteca.data.RecentErrors
import com.ixsarix.sonoteca.data.Settings
import com.ixsarix.sonoteca.data.SonotecaDb
import com.ixsarix.sonoteca.data.SupportOutbox
import com.ixsarix.sonoteca.download.DownloadManager
import com.ixsarix.sonoteca.player.PlaybackEngine
import com.ixsarix.sonoteca.update.AppUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Las piezas de la app, creadas una vez y unidas entre sí. */
class AppContainer(app: Application) {
    val settings = Settings(app)
    val errors = RecentErrors(app)
    val supportOutbox = SupportOutbox(app)
    val library = LibraryRepository(app, SonotecaDb.create(app), settings)
    val account = AccountManager(app, settings)
    val connectivity = Connectivity(app)
    val downloads = DownloadManager(app, library)
    val updater = AppUpdater(app)

    /** El motor llama a ExoPlayer desde sus corrutinas: van en el hilo principal. */
    val engine = PlaybackEngine(app, library, settings, CoroutineScope(SupervisorJob() + Dispatchers.Main), errors::add)
}
