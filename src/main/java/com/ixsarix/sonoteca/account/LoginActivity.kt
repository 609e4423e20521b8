package com.ixsarix.sonoteca.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Puente del inicio de sesión. Lanzada por la app, abre la página del servidor en el navegador;
 * cuando el navegador vuelve a `com.ixsarix.sonoteca:/oauth`, la instancia que abre esa dirección
 * se la pasa a la primera, que la entrega como resultado a quien la lanzó. Volver sin terminar cancela.
 */
class LoginActivity : Activity() {
    private var away = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.action == Intent.ACTION_VIEW) {
            // Finishing first keeps this instance out of CLEAR_TOP's pick, and NEW_TASK reaches the
            // app's task wherever the browser opened this one.
            finish()
            startActivity(Intent(this, LoginActivity::class.java).setData(intent.data)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        } else if (savedInstanceState == null) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra(EXTRA_PAGE))))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setResult(RESULT_OK, Intent().setData(intent.data))
        finish()
    }

    override fun onPause() {
        super.onPause()
        away = true
    }

    override fun onResume() {
        super.onResume()
        if (away && !isFinishing) finish()
    }

    companion object {
        const val EXTRA_PAGE = "page"
    }
}
