/*
 * Top-level UI: depending on the account state it shows a spinner, the login screen or the
 * signed-in shell. The shell places a navigation rail or a bottom bar by layout, the content of
 * the current route, a player and the overlays whose open flags live in the view model. Toast
 * messages from the view model are collected for as long as the view model stays the same. Back
 * presses go through vm.back, and the activity finishes when that returns false.
 */
package com.ixsarix.sonoteca.ui

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixsarix.sonoteca.account.AccountState

/**
 * The order of this list is the order of the navigation items, in both the rail and the bottom
 * bar.
 */
private val dests = listOf(
    Dest(Route.Online, "Online", Icons.Rounded.Explore),
    Dest(Route.Download, "Descargar", Icons.Rounded.Download),
    Dest(Route.Library, "Biblioteca", Icons.Rounded.LibraryMusic),
)

/** La app: el inicio de sesión, o los destinos con el reproductor y las ventanas que pida el view model. */
@Composable
fun MainScreen(vm: AppViewModel, layout: Layout, onLogin: () -> Unit) {
    val account by vm.account.state.collectAsState()
    val context = LocalContext.current
    // Because the effect is keyed on vm, the collector restarts only when the view model changes,
    // not on each recomposition.
    LaunchedEffect(vm) { vm.messages.collect { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
    // s is captured so the SignedOut branch can read its message after the smart cast.
    when (val s = account) {
        AccountState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = SonoColors.accent)
        }
        is AccountState.SignedOut -> LoginScreen(vm, s.message, onLogin)
        AccountState.SignedIn -> SignedIn(vm, layout)
    }
}

@Composable
private fun SignedIn(vm: AppViewModel, layout: Layout) {
    val st by vm.engine.state.collectAsState()
    val activity = LocalContext.current as? Activity
    // When vm.back returns false, the activity finishes. If the context is not an Activity, a back
    // press then does nothing.
    BackHandler { if (!vm.back()) activity?.finish() }
    val compact = layout == Layout.COMPACT
    val pad = if (compact) 16.dp else 28.dp
    // Compact, medium and expanded layouts give 2, 3 and 4 columns.
    val columns = when (layout) { Layout.COMPACT -> 2; Layout.MEDIUM -> 3; Layout.EXPANDED -> 4 }
    // The navigation highlight compares each destination with the first entry of the stack, not
    // with vm.route.
    val top = vm.stack.first()
    Box(Modifier.fillMaxSize().background(SonoColors.bg)) {
        Row(Modifier.fillMaxSize()) {
            // Wide layouts get a side rail; compact layouts get the bottom bar further down
            // instead.
            if (!compact) NavigationRail(containerColor = SonoColors.side) {
                dests.forEach { d ->
                    NavigationRailItem(top == d.route, { vm.navigate(d.route) }, { Icon(d.icon, null) }, label = { Text(d.label) })
                }
            }
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Box(Modifier.weight(1f)) { RouteContent(vm, vm.route, pad, columns, layout) }
                PremiumBanner(vm)
                // Compact layouts always compose MiniPlayer with the state. Wider layouts show
                // PlayerBar only when something is current.
                if (compact) MiniPlayer(vm, st, onOpen = { vm.nowPlayingOpen = true })
                else if (st.current != null) PlayerBar(vm, st, onOpenQueue = { vm.queueOpen = !vm.queueOpen }, onOpenNow = { vm.nowPlayingOpen = true })
                if (compact) NavigationBar(containerColor = SonoColors.side) {
                    dests.forEach { d ->
                        NavigationBarItem(top == d.route, { vm.navigate(d.route) }, { Icon(d.icon, null) }, label = { Text(d.label) })
                    }
                }
            }
            // The side queue needs a wide layout, an open queue and a closed now-playing screen.
            // The full-screen queue below covers exactly the other cases, so an open queue is
            // always drawn in one of the two places.
            if (!compact && vm.queueOpen && !vm.nowPlayingOpen) QueuePanel(vm, st, Modifier.width(360.dp).fillMaxHeight()) { vm.queueOpen = false }
        }
        // Later children of the Box draw on top, so full-screen video covers the queue, which
        // covers now playing.
        if (vm.nowPlayingOpen) NowPlayingScreen(vm, st)
        if (vm.queueOpen && (compact || vm.nowPlayingOpen)) QueuePanel(vm, st, Modifier.fillMaxSize()) { vm.queueOpen = false }
        if (vm.videoFull) FullScreenVideo(vm, st)
    }
    // Each dialog sits outside the Box and follows its own flag, so several can be composed at the
    // same time.
    if (vm.sleepOpen) SleepTimerDialog(vm)
    if (vm.eqOpen) EqualizerDialog(vm)
    if (st.stillThere) StillThereDialog(vm, st)
    if (vm.stillThereOptions) StillThereOptionsDialog(vm)
    if (vm.upgradeOpen) PremiumDialog(vm)
    vm.dlSheet?.let { DownloadSheet(vm, it) }
    vm.update?.let { UpdateDialog(vm, it) }
    // p.offline chooses between the offline and the server wording. Retry clears the problem
    // before calling retry, so a problem that retry sets again is kept.
    vm.problem?.let { p ->
        AlertDialog(
            onDismissRequest = { vm.problem = null },
            title = { Text(if (p.offline) "Sin conexión" else "El servidor no responde") },
            text = { Text(if (p.offline) "Conéctate a internet para ${p.action}." else "No se pudo ${p.action}. Inténtalo de nuevo en un momento.") },
            confirmButton = { TextButton(onClick = { vm.problem = null; p.retry() }) { Text("Reintentar") } },
            dismissButton = { TextButton(onClick = { vm.problem = null }) { Text("Cerrar") } },
        )
    }
}

@Composable
private fun RouteContent(vm: AppViewModel, route: Route, pad: Dp, columns: Int, layout: Layout) {
    when (route) {
        // The online screen gets an empty trailing lambda here.
        Route.Online -> OnlineScreen(vm, pad, columns) {}
        Route.Download -> DownloadScreen(vm, pad, columns)
        // The library gets wide = true for every layout except compact.
        Route.Library -> LibraryTabs(vm, pad, layout != Layout.COMPACT)
        Route.Songs, Route.Liked, is Route.Playlist -> SongListScreen(vm, route, pad)
        Route.Settings -> SettingsScreen(vm, columns)
        Route.Support -> SupportScreen(vm, pad)
        Route.YoutubeConnect -> YoutubeConnectScreen(vm, pad)
    }
}

/** Mi biblioteca: la biblioteca, las canciones descargadas, los videos y el historial (pestaña 3). */
@Composable
private fun LibraryTabs(vm: AppViewModel, pad: Dp, wide: Boolean) {
    Column(Modifier.fillMaxSize()) {
        TabRow(vm.libraryTab, containerColor = SonoColors.bg) {
            // Tab indices 0 to 3 match the branches below, and else covers index 3 and any value
            // outside that range.
            listOf("Biblioteca", "Canciones", "Videos", "Historial").forEachIndexed { i, label ->
                Tab(vm.libraryTab == i, { vm.libraryTab = i }, text = { Text(label) })
            }
        }
        when (vm.libraryTab) {
            0 -> LibraryScreen(vm, pad, wide)
            1 -> DownloadedMusic(vm, pad)
            2 -> DownloadedVideos(vm, pad)
            else -> HistoryList(vm, pad)
        }
    }
}
