package com.ixsarix.sonoteca

import android.app.Application

/** La aplicación: arma una sola vez las piezas que comparten pantallas y servicios. */
class SonotecaApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
