/*
 * Builds two settings cards for a lazy staggered grid. The support card switches its text and
 * button label on the entitlement's premium flag, and the about card lists app details and offers
 * an update check. Both read Compose State values through .value inside the composable, so each
 * card recomposes when entitlement or connectivity changes.
 */
package com.ixsarix.sonoteca.ui

import android.content.Context
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ixsarix.sonoteca.R
import com.ixsarix.sonoteca.core.plan.Entitlement
import com.ixsarix.sonoteca.data.LibraryStats

@Composable
private fun LazyStaggeredGridItemScope.supportItem(vm: AppViewModel, ent: State<Entitlement>) {
    Card {
        Text("Ayuda y soporte", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            if (ent.value.isPremium) "¿Algo no funciona? Repórtalo desde aquí y te respondemos a tu correo."
            else "Soluciones rápidas para los problemas más comunes. El soporte directo es parte de Premium.",
            color = SonoColors.muted, fontSize = 14.sp
        )
        // Premium and free users get different labels, but the click always navigates to
        // Route.Support.
        OutlineButton(
            if (ent.value.isPremium) "Reportar un problema" else "Ver ayuda",
            { vm.navigate(Route.Support) }, icon = Icons.Rounded.Check
        )
    }
}

@Composable
private fun LazyStaggeredGridItemScope.aboutItem(vm: AppViewModel, ctx: Context, online: State<Boolean>) {
    Card {
        Text("Acerca de", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // The version suffix is a literal joined to the app name resource, so a version change
        // means editing this string.
        KeyValue("Versión", stringResource(R.string.app_name) + " 0.3.4-beta")
        KeyValue("Audio", "MP3, volumen normalizado (-14 LUFS), etiquetas ID3v2.3")
        KeyValue("Cuentas", vm.account.serverUrl)
        // The update check needs a connection, so the button follows the online state
        OutlineButton("Buscar actualización", { checkUpdate(ctx, vm) }, icon = Icons.Rounded.Refresh, enabled = online.value)
        MadeBy()
    }
}

/** The settings grid: header, account, playback, appearance, library, YouTube, engine, support and about cards. */
internal fun gridContent(
    vm: AppViewModel, entState: State<Entitlement>, onlineState: State<Boolean>, statsState: State<LibraryStats>,
    cookiesState: State<Boolean>, ctx: Context, scope: LazyStaggeredGridScope,
) = with(scope) {
    item(span = StaggeredGridItemSpan.FullLine) { SettingsScreenItem(vm) }
    item { AccountItem(vm, entState, onlineState) }
    item { PlaybackSettingsItem(vm, entState)(this) }
    item { AppearanceSettingsItem(vm)(this) }
    item(content = SettingsCardItem(vm, statsState))
    item { YouTubeSettingsItem(onlineState, vm, cookiesState)(this) }
    item { EngineSettingsItem(vm, onlineState)(this) }
    item { supportItem(vm, entState) }
    item { aboutItem(vm, ctx, onlineState) }
}
