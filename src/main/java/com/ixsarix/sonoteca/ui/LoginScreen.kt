/*
 * Draws the sign-in screen as a rounded card centered over a radial gradient, holding the logo,
 * title, tagline, a sign-in button, an explanatory note, an optional error and the server address.
 * The screen keeps no state of its own. Pressing the button only calls onLogin, and the caller
 * decides what error text, if any, to pass in on the next composition.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Login
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsarix.sonoteca.R

/**
 * vm is read only for the server address shown at the bottom; signing in is left entirely to
 * onLogin.
 */
@Composable
fun LoginScreen(
    vm: AppViewModel,
    error: String?,
    onLogin: () -> Unit,
) {
    // The gradient's radius is in pixels and its default center is the middle of the box, so the
    // purple fades outward into SonoColors.bg.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(Color(0xFF3B1470), SonoColors.bg),
                    radius = 1400f,
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here: scrolling comes first so the whole card scrolls when it is
        // taller than the screen. The 24dp padding sits outside the card background, and the width
        // is capped at 420dp and then filled up to that cap. The 28dp padding comes after the
        // background, so it pads the content inside the card.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .background(SonoColors.surface.copy(alpha = 0.92f), RoundedCornerShape(24.dp))
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Logo de la app
            Image(
                painter = painterResource(R.drawable.ic_logo),
                contentDescription = null,
                modifier = Modifier.size(84.dp),
            )
            Text("Sonoteca", fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                "Tu música. Tus playlists. Sin conexión.",
                color = SonoColors.muted,
                textAlign = TextAlign.Center,
            )

            // The extra 8dp of top padding adds to the column's 14dp spacing, which sets the
            // button apart from the tagline.
            GradientButton(
                text = "Iniciar sesión",
                onClick = onLogin,
                icon = Icons.Rounded.Login,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
            Text(
                "Se abrirá tu navegador para entrar con tu cuenta de Nimbo Soft " +
                    "(con verificación en dos pasos si la tienes). Sonoteca nunca ve tu contraseña.",
                color = SonoColors.dim,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
            // The error appears only when it is non-null, and an empty string still adds an item
            // and its spacing.
            if (error != null) {
                Text(error, color = SonoColors.err, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            // The address is read from vm.account on each composition, so it shows whatever
            // serverUrl holds at that moment.
            Text(
                "Servidor: ${vm.account.serverUrl}",
                color = SonoColors.dim,
                fontSize = 11.sp,
            )
        }
    }
}
