/*
 * Hosts the app's single Compose screen and feeds input and lifecycle events into the engine held
 * by the application's container. Every touch-down or key-down counts as user activity before
 * normal dispatch continues. onStart and onStop switch the engine's foreground flag. On create it
 * starts the account, checks the account again each time the activity resumes, and builds the UI
 * with a layout chosen from window width and TV detection. The login launcher is registered during
 * composition, so MainScreen's callback can start the account's login intent and pass the result
 * back to the account.
 */
package com.ixsarix.sonoteca

import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.ixsarix.sonoteca.ui.AppViewModel
import com.ixsarix.sonoteca.ui.LocalIsTv
import com.ixsarix.sonoteca.ui.MainScreen
import com.ixsarix.sonoteca.ui.SonoColors
import com.ixsarix.sonoteca.ui.SonotecaTheme
import com.ixsarix.sonoteca.ui.layoutFor
import com.ixsarix.sonoteca.util.isTelevision
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * The view model outlives configuration changes, so account and awaitingPayment persist while
     * this activity is recreated.
     */
    private val vm: AppViewModel by viewModels()

    /** Cualquier toque cuenta como actividad. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN counts, so a drag or scroll marks activity once at its start rather
        // than on every move event.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            (application as SonotecaApp).container.engine.markActivity()
        }
        // Super's result is returned unchanged, so marking activity never consumes or alters the
        // touch.
        return super.dispatchTouchEvent(ev)
    }

    /** Marca foreground/background. */
    override fun onStart() {
        super.onStart()
        (application as SonotecaApp).container.engine.setForeground(true)
    }

    override fun onStop() {
        super.onStop()
        (application as SonotecaApp).container.engine.setForeground(false)
    }

    /** Cualquier tecla (mando Android TV, teclado) también cuenta como actividad. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Held keys repeat ACTION_DOWN, so they keep marking activity, while ACTION_UP is ignored.
        if (event.action == KeyEvent.ACTION_DOWN) {
            (application as SonotecaApp).container.engine.markActivity()
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        val isTv = isTelevision(this)

        // Inicia la cuenta
        lifecycleScope.launch { vm.account.start() }

        // Cada vez que la app vuelve al frente: refresca la cuenta si se
        // esperaba un pago y avisa al actualizador
        lifecycleScope.launch {
            // This block runs on every resume and is cancelled when the activity pauses. The flag
            // stays set while refreshing, so Premium arriving closes the purchase dialog; clearing
            // it afterwards means that later resumes skip the refresh unless awaitingPayment is set
            // again.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                if (vm.awaitingPayment) {
                    vm.refreshAccount(true).invokeOnCompletion { vm.awaitingPayment = false }
                }
                (application as SonotecaApp).container.updater.onResume()
            }
        }

        setContent {
            val window = calculateWindowSizeClass(this)
            // The layout is recomputed whenever the width class changes, such as on rotation or
            // resizing.
            val layout = layoutFor(window.widthSizeClass, isTv)
            val scope = rememberCoroutineScope()

            // Lanzador del login: entrega el resultado a la cuenta.
            val launcher = rememberLauncherForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                scope.launch { vm.account.handleLoginResult(result.data) }
            }

            // Android TV: escala la densidad un 30 %.
            val baseDensity = LocalDensity.current
            // For example, a base density of 2.0 becomes 2.6, so 100.dp draws 260 px instead of
            // 200. fontScale is kept, so text grows only through density.
            val density = if (isTv) Density(
                density = baseDensity.density * 1.30f,
                fontScale = baseDensity.fontScale,
            ) else baseDensity

            CompositionLocalProvider(LocalIsTv provides isTv, LocalDensity provides density) {
                SonotecaTheme {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = SonoColors.bg,
                        contentColor = SonoColors.text,
                    ) {
                        // If loginIntent returns null, nothing is launched.
                        MainScreen(vm, layout) {
                            vm.account.loginIntent()?.let { launcher.launch(it) }
                        }
                    }
                }
            }
        }
    }
}
