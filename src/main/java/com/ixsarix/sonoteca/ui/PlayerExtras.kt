package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.HighQuality
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PlaylistPlay
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixsarix.sonoteca.core.plan.MediaKind
import com.ixsarix.sonoteca.core.plan.Qualities
import com.ixsarix.sonoteca.core.player.StillThere
import com.ixsarix.sonoteca.data.Song
import com.ixsarix.sonoteca.download.ItemStatus
import com.ixsarix.sonoteca.player.PlayerUiState
import com.ixsarix.sonoteca.player.SleepTimer

/*
 * Applies a picked sleep timer to the view model's engine, closes the sleep dialog and confirms
 * the choice with a toast. It also draws a full-width tappable option row for sheets and formats
 * sample rates as Hz or kHz text.
 */
private fun sleepTimerDialogSet(m: AppViewModel, t: SleepTimer?) {
    // The timer is set on the engine and the dialog is closed before the toast is shown.
    m.engine.setSleepTimer(t); m.sleepOpen = false
    // When sleepLabel returns null for t, the fixed fallback text is shown instead.
    m.toast(sleepLabel(t) ?: "Temporizador apagado")
}

@Composable private fun SheetOption(text: String, selected: Boolean = false, danger: Boolean = false, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().sonoClickable(shape = RoundedCornerShape(10.dp), onClick = onClick).padding(horizontal = 8.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // weight(1f) lets the label take the spare width, so the check icon sits at the row's
        // right end; danger only changes the text color.
        Text(text, color = if (danger) SonoColors.err else SonoColors.text, fontSize = 16.sp, modifier = Modifier.weight(1f))
        if (selected) Icon(Icons.Rounded.Check, null, tint = SonoColors.accent2)
    }
}

// kHz values keep one truncated decimal, e.g. 44100 -> "44,1 kHz"
internal fun formatHz(hz: Int): String = if (hz >= 1000) "${hz / 1000}${if (hz % 1000 >= 100) "," + (hz % 1000) / 100 else ""} kHz" else "$hz Hz"

/*
 * Shows the equalizer dialog, with controls that depend on whether the account's entitlement
 * includes the equalizer feature. It reads the entitlement as state and captures the band layout,
 * the range and the starting levels from the engine once. It then keeps the enabled, levels, bass
 * and preset values as remembered state, which EqualizerDialogContent shares with the title switch.
 * Premium accounts get an on/off switch and a single close button, while other accounts get a lock
 * chip and the choice to close or to open the upgrade prompt.
 */
@Composable
fun EqualizerDialog(vm: AppViewModel) {
    // collectAsState recomposes the dialog whenever the entitlement emits, so premium can change
    // while the dialog is open.
    val ent by vm.account.entitlement.collectAsState()
    val premium = ent.features.equalizer
    // remember has no keys here, so bands and range are read from the engine only on first
    // composition and later engine changes are not picked up while the dialog stays shown.
    val bands = remember { vm.engine.eqBands() }
    val range = remember { vm.engine.eqRange() }
    // Starts from the saved setting once; after that only the switch below changes it.
    val enabled = remember { mutableStateOf(vm.container.settings.eqEnabled) }
    val levels = remember { mutableStateOf(vm.engine.eqLevels()) }
    val bass = remember { mutableIntStateOf(vm.container.settings.bassStrength) }
    val preset = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = remember(vm) { { vm.eqOpen = false } },
        containerColor = SonoColors.surface2,
        confirmButton = {
            if (premium) {
                // Keying on vm keeps the same click lambda across recompositions until vm changes.
                TextButton(onClick = remember(vm) { {
                    vm.eqOpen = false
                } }) { Text("Listo") }
            } else {
                TextButton(onClick = remember(vm) { {
                    // The dialog closes before the upgrade prompt opens, with a trigger message
                    // saying which features are locked.
                    vm.eqOpen = false
                    vm.showUpgrade(reason = "El ecualizador y el refuerzo de bajos son Premium")
                } }) { Text("Ver planes") }
            }
        },
        dismissButton = {
            if (!premium) {
                TextButton(onClick = remember(vm) { {
                    vm.eqOpen = false
                } }) { Text("Cerrar") }
            }
        },
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Rounded.Equalizer, contentDescription = null, tint = SonoColors.accent2)
                Text(
                    "  Ecualizador",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.ExtraBold
                )
                if (premium) {
                    val checked = enabled.value
                    // Each toggle updates both the local state and the engine, so the switch and
                    // the audio stay in step.
                    Switch(
                        checked = checked,
                        onCheckedChange = { on ->
                            enabled.value = on
                            vm.engine.setEq(on)
                        },
                        colors = SwitchDefaults.colors(checkedTrackColor = SonoColors.accent)
                    )
                } else {
                    // For non-premium accounts the chip takes the switch's place, so they have no
                    // control to turn the equalizer on.
                    Chip("Premium", SonoColors.warn, icon = Icons.Rounded.Lock)
                }
            }
        },
        text = {
            EqualizerDialogContent(premium, bands, vm, range, preset, levels, bass, enabled)
        }
    )
}

/*
 * Renders a horizontally scrolling row of theme swatches that lets the user pick a theme, and
 * holds a helper that gates an action behind premium status. Each swatch compares its list
 * position with SonoColors.themeIndex to decide whether it looks selected. Tapping a swatch passes
 * that same position to vm.setTheme, so the order of sonoThemes defines which index means which
 * theme.
 */
// Runs the action for premium users; otherwise shows the upgrade prompt.
internal fun guardPremiumEffect(premium: Boolean, model: AppViewModel, func: () -> Unit) {
    if (premium) {
        func()
    } else {
        // The message is the same whichever action was guarded, and the action itself is not run
        // or queued.
        model.showUpgrade(reason = "El ecualizador y el refuerzo de bajos son Premium")
    }
}

/**
 * Wrapping in composed lets the modifier call rememberScrollState, so each use site keeps its own
 * scroll position across recompositions.
 */
internal fun Modifier.horizontalScrollCompat(): Modifier = composed {
    Modifier.horizontalScroll(rememberScrollState())
}

@Composable
fun ThemePicker(vm: AppViewModel) {
    Row(
        Modifier.horizontalScrollCompat(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The forEachIndexed index is both the value sent to setTheme and the value checked
        // against themeIndex. Reordering sonoThemes therefore shifts which index maps to which
        // theme.
        sonoThemes.forEachIndexed { index, theme ->
            Column(
                Modifier
                    .sonoClickable(RoundedCornerShape(12.dp)) { vm.setTheme(index) }
                    .padding(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Each swatch is a 48 dp circle filled with a gradient from accent to accent2.
                // Only the selected swatch gets a 3 dp white ring.
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Brush.linearGradient(listOf(theme.accent, theme.accent2)))
                        .then(
                            if (SonoColors.themeIndex == index) Modifier.border(
                                3.dp,
                                Color.White,
                                CircleShape
                            )
                            else Modifier
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // This uses the same index test as the border, so the check icon and the ring
                    // always appear together on one swatch.
                    if (SonoColors.themeIndex == index) Icon(Icons.Rounded.Check, null, tint = Color.White)
                }
                // Every name uses the muted color, so selection is shown only by the ring and
                // check.
                Text(
                    theme.name,
                    Modifier.padding(top = 4.dp),
                    color = SonoColors.muted,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/*
 * Renders a tappable upgrade strip from the view model's account entitlement and playback engine
 * state. Both flows are collected as Compose state, so the strip recomposes and disappears once
 * the user turns premium or playback starts. Tapping the strip calls showUpgrade, while the close
 * button sets premiumBannerClosed on the view model.
 */
// Upgrade strip, shown unless the user is premium, has closed it, or something is already playing.
@Composable
fun PremiumBanner(vm: AppViewModel, modifier: Modifier = Modifier) {
    val entitlement = vm.account.entitlement.collectAsState()
    val uiState = vm.engine.state.collectAsState()
    // Se oculta si ya es premium, si el usuario lo cerró, o si ya hay algo sonando.
    if (entitlement.value.isPremium || vm.premiumBannerClosed || uiState.value.current != null) return
    // Keyed on vm, so the same lambda instance survives recompositions and is rebuilt only when
    // the view model changes.
    val onUpgrade = remember(vm) { { vm.showUpgrade() } }
    val onClose = remember(vm) { { vm.premiumBannerClosed = true } }
    val shape = RoundedCornerShape(14.dp)
    // Modifier order matters: the first padding is outer margin, clip precedes background and
    // click so gradient and ripple follow the rounded shape, and the last padding is inside the
    // clickable area.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(shape).background(SonoColors.grad).sonoClickable(shape, onClick = onUpgrade)
            .padding(start = 14.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description is given, leaving the adjacent text to carry the meaning.
        Icon(Icons.Rounded.WorkspacePremium, null, tint = SonoColors.onAccent, modifier = Modifier.size(26.dp))
        // Weight 1f gives the text column all leftover width, so "Ver" and the close button keep
        // their natural size at the right edge.
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text("Premium por solo S/ 5 al mes", color = SonoColors.onAccent, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
            Text("Descargas ilimitadas, 320 kbps y ecualizador", color = SonoColors.onAccentSoft, fontSize = 12.sp)
        }
        Text("Ver", color = SonoColors.onAccent, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 6.dp))
        SIconButton(Icons.Rounded.Close, "Ocultar", onClick = onClose,
            tint = SonoColors.onAccentSoft, size = 36.dp, iconSize = 18.dp)
    }
}

/*
 * Renders the full-width Premium purchase dialog, driven entirely by fields on AppViewModel. Every
 * way out (outside tap or back, the close icon, "Ahora no") only sets vm.upgradeOpen to false. The
 * header shows the optional vm.upgradeReason, the body lists the benefits, and the payment button
 * hands vm.account.upgradeUrl() to vm.openAccountPage along with a callback that sets
 * vm.awaitingPayment. "Ya pagué" sets it again and calls vm.refreshAccount(true); Premium arriving
 * while it is set closes the dialog.
 */
/** Ventana de compra de Premium. */
@Composable
fun PremiumDialog(vm: AppViewModel) {
    val ctx = LocalContext.current
    val online by vm.online.collectAsState()
    // Turning off usePlatformDefaultWidth lets the card span the screen width minus the 20dp
    // margin, instead of the platform's narrower dialog width.
    Dialog(onDismissRequest = { vm.upgradeOpen = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Modifier order matters here. Padding comes first, so it acts as a transparent outer
        // margin. Clip and background then shape the rounded card. verticalScroll comes last, so
        // on short screens the content scrolls inside the clipped card.
        Column(
            Modifier
                .padding(20.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(SonoColors.surface2)
                .verticalScroll(rememberScrollState()),
        ) {
            // ── Cabecera con el degradado de la marca ──
            Box(Modifier.fillMaxWidth().background(SonoColors.grad).padding(20.dp)) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.WorkspacePremium, null, tint = SonoColors.onAccent, modifier = Modifier.size(34.dp))
                        // The leading spaces in the string act as the gap after the icon.
                        // weight(1f) takes the leftover row width, which pushes the close button
                        // to the right edge.
                        Text("  Sonoteca Premium", modifier = Modifier.weight(1f), color = SonoColors.onAccent, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                        SIconButton(Icons.Rounded.Close, "Cerrar", { vm.upgradeOpen = false }, size = 36.dp, tint = SonoColors.onAccent)
                    }
                    // The reason badge appears only when upgradeReason is non-null. Its background
                    // sits between the two paddings, so the tint covers the 10/6dp inner padding
                    // but not the 10dp top margin.
                    vm.upgradeReason?.let {
                        Text(
                            it,
                            modifier = Modifier.padding(top = 10.dp).background(SonoColors.onAccent.copy(alpha = 0.14f), RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 6.dp),
                            color = SonoColors.onAccent,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Aligning the row to the bottom, plus the 8dp bottom padding on the smaller
                    // text, keeps " al mes" beside the lower part of the 44sp price rather than at
                    // its very bottom.
                    Row(verticalAlignment = Alignment.Bottom, modifier = Modifier.padding(top = 14.dp)) {
                        Text("S/ 5", color = SonoColors.onAccent, fontSize = 44.sp, fontWeight = FontWeight.Black)
                        Text(" al mes", modifier = Modifier.padding(bottom = 8.dp), color = SonoColors.onAccent, fontSize = 18.sp)
                    }
                    Text("Menos que un menú. Sin contratos: pagas solo los meses que quieras.", color = SonoColors.onAccentSoft, fontSize = 14.sp)
                }
            }
            // ── Beneficios ──
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Each benefits entry becomes one row: b.icon in a tinted circle, b.title in bold,
                // and b.free as a muted line below it.
                benefits.forEach { b ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(40.dp).background(SonoColors.accent.copy(alpha = 0.18f), CircleShape), contentAlignment = Alignment.Center) {
                            Icon(b.icon, null, tint = SonoColors.accent2, modifier = Modifier.size(22.dp))
                        }
                        Column(Modifier.padding(start = 12.dp)) {
                            Text(b.title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text(b.free, color = SonoColors.muted, fontSize = 12.sp)
                        }
                    }
                }
                // This green note comes after the benefits and before the payment button, inside
                // the same 14dp-spaced column.
                Row(
                    Modifier.fillMaxWidth().background(SonoColors.ok.copy(alpha = 0.12f), RoundedCornerShape(12.dp)).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.CheckCircle, null, tint = SonoColors.ok)
                    Text("  Escuchar Online sin anuncios, con la pantalla apagada, sigue siendo gratis para todos.", color = SonoColors.text, fontSize = 13.sp)
                }
                // ── Pago ──
                GradientButton(
                    "Quiero Premium por S/ 5",
                    { vm.openAccountPage("ir al pago", vm.account.upgradeUrl(), ctx) { vm.awaitingPayment = true } },
                    Modifier.fillMaxWidth(),
                    Icons.Rounded.WorkspacePremium,
                )
                // This text belongs to the button above. When openAccountPage runs that button's
                // callback, awaitingPayment is set. The user then returns and taps "Ya pagué"
                // below.
                Text(
                    "Pagas con Yape o Plin el monto exacto, escribiendo tu nombre tal como aparece en tu app. " +
                        "Se activa solo en unos minutos; al volver, toca “Ya pagué”.",
                    color = SonoColors.muted,
                    fontSize = 12.sp,
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // The argument true is passed to refreshAccount so the account state is
                    // reloaded after payment. The payment is awaited again, so Premium closes the dialog.
                    TextButton({ vm.awaitingPayment = true; vm.refreshAccount(true) }) { Text("Ya pagué") }
                    // This does the same as the close icon and onDismissRequest: it only clears
                    // upgradeOpen.
                    TextButton({ vm.upgradeOpen = false }) { Text("Ahora no") }
                }
            }
        }
    }
}

/*
 * Renders a per-song download control driven by the view model's shared download state, so the
 * song's current status picks the icon on every recomposition.
 */
// Shows a check when the song is already downloaded, a spinner while it is being
// fetched, and a download button otherwise.
@Composable
fun OnlineDownloadButton(
    vm: AppViewModel,
    song: Song,
    size: Dp = 52.dp,
    iconSize: Dp = 28.dp,
    tint: Color = Color.White,
) {
    // Collecting the state here means any change in the downloads state recomposes this button.
    val dl by vm.downloads.state.collectAsState()
    // If the song has no youtubeId, or its id is not in the items map, the item is null.
    val item = song.youtubeId?.let { dl.items[it] }
    // A null status and any status not listed below fall through to the download button.
    when (item?.status) {
        // SKIP counts as present, so tapping shows a toast instead of starting another download.
        ItemStatus.DONE, ItemStatus.SKIP -> SIconButton(
            Icons.Rounded.CheckCircle, "Ya está en tu biblioteca",
            { vm.toast("Ya está en tu biblioteca") }, tint = SonoColors.ok,
            size = size, iconSize = iconSize,
        )
        // The box keeps the full button size, so the layout does not shift when the spinner
        // replaces an icon.
        ItemStatus.QUEUED, ItemStatus.DOWNLOADING, ItemStatus.CONVERTING -> Box(
            Modifier.size(size), contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(iconSize), color = SonoColors.accent2Text,
                strokeWidth = 2.dp,
            )
        }
        else -> SIconButton(
            Icons.Rounded.Download, "Descargar",
            { vm.openDownload(song) }, tint = tint, size = size, iconSize = iconSize,
        )
    }
}

/*
 * Shows a two-step modal bottom sheet for downloading a target: the user first picks audio or
 * video, then picks a quality for that kind and confirms. The chosen kind lives only in local
 * remembered state. The selected quality, the sheet's visibility and the account entitlement come
 * from the view model, so the rows and upsell recompose when those change. Taps on locked
 * qualities open the upgrade prompt instead of selecting them, and confirming closes the sheet
 * before the download starts.
 */
// The download bottom sheet, which lets the user pick a media kind and then a quality
// and start the download.
@Composable
fun DownloadSheet(vm: AppViewModel, target: DownloadTarget) {
    // Entitlement is collected as state, so locked flags and the upsell row recompute if the
    // account's plan changes while the sheet is open.
    val ent by vm.account.entitlement.collectAsState()
    // Null means no kind has been chosen yet, which shows step one; setting it to AUDIO or VIDEO
    // switches the body to step two.
    var kind by remember { mutableStateOf<MediaKind?>(null) }
    // Skipping the partially expanded state opens the sheet at full height at once, so the taller
    // step-two content is not cut off.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = { vm.dlSheet = null },
        sheetState = sheetState,
        containerColor = SonoColors.surface2
    ) {
        // Vertical scrolling keeps the quality list, the confirm button and the upsell reachable
        // on short screens.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The title follows the step: it is generic before a kind is chosen, and afterwards
            // any kind other than AUDIO is labelled as video.
            Text(when (kind) {
                    null -> "Descargar"
                    MediaKind.AUDIO -> "Música · MP3"
                    else -> "Video · MP4"
                },
                fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            // The song count is appended only when the target has a playlist name, e.g. title
            // "Mix" with three items gives "Mix · 3 canciones".
            Text(
                "${target.title}${if (target.playlistName != null) " · ${target.items.size} canciones" else ""}",
                color = SonoColors.muted, fontSize = 14.sp, maxLines = 2
            )

            // Kind is copied to a local val because a delegated var cannot be smart-cast, so k can
            // be used as non-null in the else branch.
            val k = kind
            if (k == null) {
                // PASO 1: música o video.
                KindCard(Icons.Rounded.PlaylistPlay, "Música (MP3)",
                    "Para escuchar sin internet, con carátula y nombre") { kind = MediaKind.AUDIO }
                KindCard(Icons.Rounded.HighQuality, "Video (MP4)",
                    "Para verlo en tu biblioteca, incluso sin internet") { kind = MediaKind.VIDEO }
            } else {
                // PASO 2: calidad.
                Qualities.of(k).forEach { q ->
                    val locked = Qualities.isLocked(q, ent.features)
                    // A row counts as selected when its id matches the view model's current
                    // quality for this kind, not by object identity.
                    val selected = vm.dlQuality(k).id == q.id
                    // The accent background and border are applied only when the row is selected
                    // and also not locked, so a selected quality that is locked shows no
                    // highlight.
                    Row(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (selected && !locked) SonoColors.accent.copy(alpha = 0.22f)
                                        else SonoColors.surface)
                            .then(if (selected && !locked) Modifier.border(
                                2.dp, SonoColors.accent, RoundedCornerShape(14.dp)) else Modifier)
                            .sonoClickable(RoundedCornerShape(14.dp)) {
                                // A locked quality is never selected; the tap opens the upgrade
                                // prompt with that quality instead.
                                if (locked) vm.showUpgrade(q) else vm.selectQuality(q)
                            }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(q.label, fontWeight = FontWeight.Bold,
                                color = if (locked) SonoColors.muted else SonoColors.text)
                            Text(q.detail, color = SonoColors.muted, fontSize = 13.sp)
                        }
                        when {
                            // Locked is checked before selected, so a locked row shows the Premium
                            // chip and never the check icon.
                            locked -> Chip("Premium", SonoColors.warn, icon = Icons.Rounded.Lock)
                            selected -> Icon(Icons.Rounded.CheckCircle, null, tint = SonoColors.accent2)
                        }
                    }
                }

                // The label reads the view model's current quality for k, so it follows the latest
                // row selection.
                GradientButton("Descargar en ${vm.dlQuality(k).label}",
                    {
                        // The sheet is closed before the download starts, and the download uses
                        // the same kind k that the rows were built for.
                        vm.dlSheet = null
                        vm.downloadTarget(target, k)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Rounded.Download
                )

                // Upsell para usuarios sin Premium; el texto cambia según el tipo (audio vs video).
                if (!ent.isPremium) {
                    // This row is shown only to non-Premium users, and tapping it opens the
                    // upgrade prompt with a note that matches the chosen kind.
                    Row(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Brush.linearGradient(listOf(
                                SonoColors.warn.copy(alpha = 0.22f),
                                SonoColors.accent2.copy(alpha = 0.22f)
                            )))
                            .sonoClickable(RoundedCornerShape(14.dp)) {
                                vm.showUpgrade(
                                    reason = if (k == MediaKind.AUDIO)
                                        "Música en 320 kbps con Premium"
                                    else "Videos en Full HD y 4K con Premium"
                                )
                            }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Rounded.WorkspacePremium, null, tint = SonoColors.warn)
                        Text(
                            if (k == MediaKind.AUDIO) "  ¿Más calidad? Hasta 320 kbps con Premium por S/ 5"
                            else "  ¿Más calidad? Full HD y 4K con Premium por S/ 5",
                            fontSize = 14.sp, fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                // Resetting kind returns to step one; the quality stored in the view model is left
                // untouched.
                TextButton(onClick = { kind = null }) { Text("Cambiar tipo") }
            }
        }
    }
}

/*
 * Draws a tappable card row with a circular icon badge beside a bold title and a muted
 * description.
 */
@Composable
private fun KindCard(icon: ImageVector, title: String, desc: String, onClick: () -> Unit) {
    // Clip comes before background and the click modifier so the fill and tap area follow the
    // rounded corners, and padding comes last so the 16 dp inset stays inside the clickable area.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(SonoColors.surface)
            .sonoClickable(RoundedCornerShape(16.dp), onClick = onClick).padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 48 dp circle keeps the badge the same size for any icon, which sits centered
        // in it.
        Box(Modifier.size(48.dp).background(SonoColors.grad, CircleShape), contentAlignment = Alignment.Center) {
            // A null contentDescription marks the icon as decorative, so only the text is
            // announced.
            Icon(icon, contentDescription = null, tint = SonoColors.onAccent)
        }
        // Arrangement.Start adds no spacing, so this start padding is the only gap between badge
        // and text.
        Column(Modifier.padding(start = 14.dp)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 17.sp)
            Text(desc, color = SonoColors.muted, fontSize = 13.sp)
        }
    }
}

/*
 * Shows a modal dialog about playback being paused after a period without interaction, built from
 * the view model's engine and settings and the current player state. Confirming calls the engine's
 * continueAfterBreak, and a clickable text line sets the view model's stillThereOptions flag for
 * the break-notice settings.
 */
/**
 * The caller decides when this dialog appears; it reads the current track from st and the
 * configured minutes from vm.
 */
@Composable
fun StillThereDialog(vm: AppViewModel, st: PlayerUiState) {
    AlertDialog(
        // The dialog can only be closed through its buttons.
        onDismissRequest = {},
        confirmButton = {
            GradientButton("S\u00ed, continuar", { vm.engine.continueAfterBreak() })
        },
        icon = { Icon(Icons.Filled.Pause, contentDescription = null) },
        title = { Text("\u00bfSegu\u00eds ah\u00ed?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Yields an empty suffix when there is no current track or it has no title, so the
                // message simply ends after the pause explanation.
                val next = st.current?.title?.let { " Lo siguiente: $it" } ?: ""
                // The minutes value is formatted by StillThere.label rather than shown as a raw
                // number.
                Text("Pausamos la m\u00fasica porque pasaron " + StillThere.label(vm.stillThereMinutes) + " sin que toques nada." + next)
                // Clicking this text only sets stillThereOptions to true; nothing here closes this
                // dialog or resumes playback.
                Text(
                    "Configurar aviso de descanso",
                    modifier = Modifier.sonoClickable(RoundedCornerShape(8.dp)) { vm.stillThereOptions = true }
                        .padding(vertical = 4.dp),
                    color = SonoColors.accentText,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        containerColor = SonoColors.surface2,
    )
}

/*
 * The continuous-playback options dialog, driven by AppViewModel: it only renders, and every close
 * or choice goes back to the view model.
 */
/** Elige tras cuántos minutos sin actividad se pregunta “¿Sigues ahí?”. */
@Composable
fun StillThereOptionsDialog(vm: AppViewModel) {
    // Tapping outside and pressing "Cerrar" both call setStillThereOptions(false), so either way
    // the dialog closes without changing the chosen minutes.
    AlertDialog(
        onDismissRequest = { vm.stillThereOptions = false },
        confirmButton = {
            TextButton(onClick = { vm.stillThereOptions = false }) { Text("Cerrar") }
        },
        title = { Text("Música sin fin", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(
                    "La música sigue sola con canciones parecidas. " +
                        "Si pasa este tiempo sin que toques nada, " +
                        "te preguntamos “¿Sigues ahí?” antes de seguir.",
                    color = SonoColors.muted, fontSize = 14.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // An option is marked as selected only when it equals vm.stillThereMinutes, so a
                // stored value missing from OPTIONS leaves none marked. A tap saves the minutes
                // first and then closes the dialog.
                StillThere.OPTIONS.forEach { min ->
                    SheetOption(
                        StillThere.label(min), vm.stillThereMinutes == min,
                        onClick = { vm.setStillThere(min); vm.stillThereOptions = false },
                    )
                }
            }
        },
        containerColor = SonoColors.surface2,
    )
}

/*
 * Provides player extras: equalizer presets, a label for the sleep timer and the sleep timer
 * dialog. Each preset pairs a name with a lambda that maps a frequency f to a gain, plus an
 * integer. The dialog collects the engine state flow to show and mark the active timer. It writes
 * every change only through sleepTimerDialogSet, and closes only through vm.sleepOpen = false.
 */
/**
 * Each `when` returns its first matching branch, so order sets the result. For Bajos, f=100 gives
 * 6.0, f=300 gives 3.0 and f=1000 gives 0.0. For Rock, f=200 fails `< 200.0` and falls outside
 * 400..1500, so it gets 3.0.
 */
internal val presets = listOf(
    EqPreset("Normal", { 0.0 }, 0),
    EqPreset("Bajos", { f -> when { f < 150.0 -> 6.0; f < 400.0 -> 3.0; else -> 0.0 } }, 600),
    EqPreset("Salsa y cumbia", { f -> when { f < 200.0 -> 3.0; f in 2000.0..6000.0 -> 3.0; else -> 1.0 } }, 300),
    EqPreset("Reggaetón", { f -> when { f < 150.0 -> 7.0; f < 600.0 -> 2.0; f > 8000.0 -> 3.0; else -> 0.0 } }, 700),
    EqPreset("Pop", { f -> when { f < 150.0 -> 2.0; f in 800.0..4000.0 -> 3.0; else -> 1.0 } }, 200),
    EqPreset("Rock", { f -> when { f < 200.0 -> 4.0; f in 400.0..1500.0 -> -1.0; else -> 3.0 } }, 300),
    EqPreset("Voces", { f -> when { f < 200.0 -> -2.0; f in 1000.0..4000.0 -> 4.0; else -> 0.0 } }, 0),
)

private val benefits = listOf(
    Benefit(Icons.Rounded.Download, "Descargas ilimitadas", "Gratis: 5 por día"),
    Benefit(Icons.Rounded.PlaylistPlay, "Playlists completas de un toque", "Gratis: hasta 5 canciones por playlist"),
    Benefit(Icons.Rounded.HighQuality, "Música en 320 kbps y videos hasta 4K", "Gratis: 128 kbps y 720p"),
    Benefit(Icons.Rounded.Equalizer, "Ecualizador y refuerzo de bajos", "Solo Premium"),
    Benefit(Icons.Rounded.SupportAgent, "Ayuda y soporte directo", "Te respondemos a tu correo"),
    Benefit(Icons.Rounded.Favorite, "Apoyas a un proyecto peruano", "Sonoteca sigue creciendo gracias a ti"),
)

/** Texto del temporizador activo; null si no hay ninguno */
fun sleepLabel(t: SleepTimer?): String? = when (t) {
    null -> null
    SleepTimer.EndOfSong -> "Se detiene al terminar esta canción"
    // For At, the remaining milliseconds are divided by 60000 with integer division, floored at
    // zero and then raised by one. 90_000 ms left shows 2 min, and a deadline already passed shows
    // 1 min, never 0.
    SleepTimer.EndOfQueue -> "Se detiene al terminar la lista"
    is SleepTimer.At -> "Se detiene en ${((t.epochMs - System.currentTimeMillis()) / 60000).coerceAtLeast(0) + 1} min"
}

/**
 * sleepLabel reads the clock only during composition, so the minutes text changes only when this
 * dialog recomposes.
 */
@Composable
fun SleepTimerDialog(vm: AppViewModel) {
    // Lee el estado para mostrar qué opción está activa
    val state by vm.engine.state.collectAsState()
    // Every option goes through this helper, and passing null clears the timer.
    fun set(t: SleepTimer?) {
        sleepTimerDialogSet(vm, t)
    }
    // Picking an option does not close the dialog. Only dismissing it or tapping Cerrar calls
    // setSleepOpen(false).
    AlertDialog(
        onDismissRequest = { vm.sleepOpen = false },
        confirmButton = { TextButton(onClick = { vm.sleepOpen = false }) { Text("Cerrar") } },
        icon = { Icon(Icons.Rounded.Bedtime, null, tint = SonoColors.accent, modifier = Modifier.size(24.dp)) },
        title = { Text("Temporizador de sueño", fontWeight = FontWeight.Bold, color = Color.White) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Aviso de qué hay activado
                sleepLabel(state.sleep)?.let { Text(it, color = SonoColors.accent2Text, modifier = Modifier.padding(bottom = 8.dp)) }
                // Each click turns the minutes into an absolute deadline from the current time,
                // for example 15 gives now + 900_000 ms. The Long literal keeps the product in
                // Long. These options never show as selected, because At holds a timestamp rather
                // than the chosen minutes.
                val options = listOf(15, 30, 45, 60, 90)
                options.forEach { min ->
                    SheetOption("En $min minutos", onClick = {
                        set(SleepTimer.At(System.currentTimeMillis() + min * 60_000L))
                    })
                }
                // EndOfSong and EndOfQueue are compared with ==, so this option is marked only
                // when the state holds that exact value.
                SheetOption("Al terminar esta canción", selected = state.sleep == SleepTimer.EndOfSong, onClick = {
                    set(SleepTimer.EndOfSong)
                })
                SheetOption("Al terminar la lista", selected = state.sleep == SleepTimer.EndOfQueue, onClick = {
                    set(SleepTimer.EndOfQueue)
                })
                // The off option is shown only while some timer is set, and it sets the timer to
                // null.
                if (state.sleep != null) {
                    SheetOption("Apagar temporizador", danger = true, onClick = {
                        set(null)
                    })
                }
            }
        },
        containerColor = SonoColors.surface2,
    )
}
