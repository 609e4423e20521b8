/*
 * Shared Compose building blocks that give the app's screens one look: clickable shapes, buttons,
 * chips, pills, cards, headings, empty states, rows, a slider and cover art. Every color comes
 * from SonoColors, so a palette change is made there and not at each caller. Cover art is chosen
 * in a cascade. An online song with a youtubeId loads a network thumbnail and can switch to a
 * second URL. Any other song has its embedded picture read on the IO dispatcher. When neither
 * gives an image, a tile is drawn whose hue comes from the artist and title.
 */
package com.ixsarix.sonoteca.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ixsarix.sonoteca.data.Song
import com.ixsarix.sonoteca.online.OnlineSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pulsable con la forma dada (la onda no sale de ella). */
fun Modifier.sonoClickable(shape: Shape = RectangleShape, onClick: () -> Unit): Modifier =
    clip(shape).clickable(onClick = onClick)

/**
 * Passing a null content description keeps this icon out of accessibility; the tint follows
 * LocalContentColor, so it matches the text around it.
 */
@Composable
fun SIcon(icon: ImageVector, size: Dp = 24.dp, color: Color = LocalContentColor.current) =
    Icon(icon, null, Modifier.size(size), tint = color)

/** Botón de icono redondo. */
@Composable
fun SIconButton(
    icon: ImageVector,
    desc: String,
    onClick: () -> Unit,
    tint: Color = SonoColors.text,
    size: Dp = 48.dp,
    iconSize: Dp = 24.dp,
) {
    // sonoClickable clips to CircleShape before making the box clickable, so the ripple stays
    // inside the circle; size is the touch target and is set apart from iconSize, 48.dp against
    // 24.dp by default.
    Box(Modifier.size(size).sonoClickable(CircleShape, onClick), contentAlignment = Alignment.Center) {
        Icon(icon, desc, Modifier.size(iconSize), tint = tint)
    }
}

/** Botón principal: el degradado del tema. */
@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
) {
    // A 50 percent corner radius turns any height into a pill.
    val shape = RoundedCornerShape(50)
    // Modifier order matters. Alpha dims the whole button, and clip comes before background and
    // clickable so that the gradient and the ripple follow the pill. Padding comes last, so it
    // lies inside the tappable area. When disabled, no clickable is added at all, so a tap does
    // nothing; the 0.45 alpha is only the visible cue.
    Row(
        modifier.alpha(if (enabled) 1f else 0.45f).clip(shape).background(SonoColors.grad)
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 8.dp gap is added only together with the icon, so a text-only button stays centered.
        if (icon != null) { Icon(icon, null, Modifier.size(20.dp), tint = SonoColors.onAccent); Spacer(Modifier.width(8.dp)) }
        Text(text, color = SonoColors.onAccent, fontWeight = FontWeight.Bold)
    }
}

/** Botón secundario con borde; [filled] lo marca activo y [danger] lo pinta de error. */
@Composable
fun OutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    filled: Boolean = false,
    danger: Boolean = false,
) {
    val shape = RoundedCornerShape(50)
    // One color serves both the label and the icon, so danger recolors both at once.
    val color = if (danger) SonoColors.err else SonoColors.text
    // filled swaps the transparent background for the hover color. The border turns to the error
    // color with danger. As in GradientButton, a disabled button simply has no clickable.
    Row(
        modifier.alpha(if (enabled) 1f else 0.45f).clip(shape)
            .background(if (filled) SonoColors.hover else Color.Transparent)
            .border(1.dp, if (danger) SonoColors.err else SonoColors.line, shape)
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) { Icon(icon, null, Modifier.size(18.dp), tint = color); Spacer(Modifier.width(8.dp)) }
        Text(text, color = color, fontWeight = FontWeight.SemiBold)
    }
}

/** Botón pequeño de texto con icono. */
@Composable
fun SButton(text: String, icon: ImageVector, onClick: () -> Unit) =
    OutlineButton(text, onClick, icon = icon)

/** Etiqueta de estado, en el color dado. */
@Composable
fun Chip(text: String, color: Color, icon: ImageVector? = null) {
    // The background is the chip's own color at 14 percent alpha, so the tint always matches the
    // text color.
    Row(
        Modifier.background(color.copy(alpha = 0.14f), RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) { Icon(icon, null, Modifier.size(14.dp), tint = color); Spacer(Modifier.width(4.dp)) }
        Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Píldora de filtro. */
@Composable
fun FilterPill(text: String, selected: Boolean, onClick: () -> Unit) {
    // Pill-shaped through the 50 percent corners, like the buttons.
    val shape = RoundedCornerShape(50)
    // Selection swaps the colors: the pill takes the text color and the label takes the screen
    // background. clickable comes before padding, so the padding is tappable too.
    Text(
        text,
        Modifier.clip(shape).background(if (selected) SonoColors.text else SonoColors.surface2)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) SonoColors.bg else SonoColors.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
    )
}

/** Tarjeta de ajustes y paneles. */
@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth comes before background so the surface spans the full width, and padding sits
    // inside it; children are spaced 10.dp apart.
    Column(
        modifier.fillMaxWidth().background(SonoColors.surface, RoundedCornerShape(16.dp)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/**
 * Heading with 16.dp above and 8.dp below; when subtitle is null, no second Text is composed at
 * all.
 */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier, subtitle: String? = null) {
    Column(modifier.padding(top = 16.dp, bottom = 8.dp)) {
        Text(text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        if (subtitle != null) Text(subtitle, color = SonoColors.muted, fontSize = 13.sp)
    }
}

/** Estado vacío: icono, título, explicación y una acción opcional. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    message: String? = null,
    actionInside: (@Composable () -> Unit)? = null,
) {
    // Everything is centered, with the optional action slot composed last, under the message.
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(icon, null, Modifier.size(48.dp), tint = SonoColors.muted)
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        if (message != null) Text(message, color = SonoColors.muted, textAlign = TextAlign.Center)
        actionInside?.invoke()
    }
}

/**
 * Key-value row for details panels.
 */
@Composable
fun KeyValue(key: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(key, color = SonoColors.muted, fontSize = 14.sp)
        // The key keeps its natural width, and weight(1f) gives the value the rest of the row,
        // aligned to the end, so a long value wraps instead of pushing the key aside.
        Text(value, Modifier.weight(1f), fontSize = 14.sp, textAlign = TextAlign.End)
    }
}

/** Barra delgada (progreso, volumen, bandas). */
@Composable
fun ThinSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    onValueChangeFinished: (() -> Unit)? = null,
) {
    // value is clamped to 0..1, the Slider's default range, so an out-of-range position is drawn
    // at an end of the track; onValueChange therefore gets values within 0..1.
    Slider(
        value = value.coerceIn(0f, 1f), onValueChange = onValueChange, modifier = modifier,
        onValueChangeFinished = onValueChangeFinished,
        colors = SliderDefaults.colors(thumbColor = SonoColors.text, activeTrackColor = SonoColors.accent, inactiveTrackColor = SonoColors.line),
    )
}

/** Un color estable a partir de un texto, con la saturación y luz dadas. */
fun tintOf(seed: String, saturation: Float, lightness: Float): Color =
    Color.hsl((seed.hashCode().toLong() and 0xFFFFFFFFL).rem(360).toFloat(), saturation, lightness)

/** Botón redondo de reproducir. */
@Composable
fun PlayFab(onClick: () -> Unit, size: Dp = 56.dp, modifier: Modifier = Modifier) {
    // Clipping before background and clickable keeps both the gradient and the ripple round; the
    // icon is half the button, 28.dp for the default 56.dp.
    Box(modifier.size(size).clip(CircleShape).background(SonoColors.grad).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(Icons.Rounded.PlayArrow, "Reproducir", Modifier.size(size / 2), tint = SonoColors.onAccent)
    }
}

/** Imagen de la red; si falla, [fallback]. */
@Composable
fun NetImage(url: String, fallback: String?, modifier: Modifier = Modifier) {
    // remember is keyed on url, so a new url resets src and an earlier switch to the fallback does
    // not carry over to a different image.
    var src by remember(url) { mutableStateOf(url) }
    // The switch happens at most once: the src != fallback check stops a loop if the fallback also
    // fails, and a null fallback leaves the failed url in place.
    AsyncImage(src, null, modifier, contentScale = ContentScale.Crop, onError = { if (fallback != null && src != fallback) src = fallback })
}

/** Portada sin imagen: un color que sale de [seed] y una nota. */
@Composable
fun CoverArt(song: Song?, seed: String, modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(8.dp), iconSize: Dp = 24.dp) {
    // tintOf widens hashCode to an unsigned 32-bit value before taking it mod 360, so negative
    // hashes still give a hue from 0 to 359; for example, hash -1 becomes 4294967295, which gives
    // hue 255. The icon is skipped when iconSize is not positive, leaving only the color.
    Box(modifier.clip(shape).background(tintOf(seed, 0.45f, 0.3f)), contentAlignment = Alignment.Center) {
        if (iconSize > 0.dp) Icon(Icons.Rounded.MusicNote, null, Modifier.size(iconSize), tint = SonoColors.placeholder)
    }
}

/** Portada de un tema: la miniatura si es online, la carátula del archivo si la trae, o la de color. */
@Composable
fun CoverArt(song: Song?, modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(8.dp), iconSize: Dp = 24.dp, targetPx: Int = 160) {
    val yt = song?.youtubeId
    // Online songs return early with the network thumbnail and never reach the file read below;
    // targetPx is handed to OnlineSource.sized.
    if (song != null && song.isOnline && yt != null) {
        NetImage(OnlineSource.sized(OnlineSource.thumbFor(yt), targetPx), OnlineSource.fallbackThumb(yt), modifier.clip(shape))
        return
    }
    // Read here because CompositionLocals can only be read during composition, not inside the
    // producer coroutine.
    val context = LocalContext.current
    // produceState starts at null and restarts when song?.uri changes, so the colored tile shows
    // until decoding finishes and a new song reloads its art.
    val art by produceState<Bitmap?>(null, song?.uri) {
        value = song?.let { s ->
            withContext(Dispatchers.IO) {
                // Any failure, such as a bad uri, an unreadable file or a decode error, becomes
                // null and so falls back to the colored tile.
                runCatching {
                    MediaMetadataRetriever().run {
                        // finally releases the retriever even when setDataSource or decoding
                        // throws.
                        try {
                            val u = Uri.parse(s.uri)
                            // file: uris are opened through their path; other schemes go through
                            // the context.
                            if (u.scheme == "file") setDataSource(u.path) else setDataSource(context, u)
                            // embeddedPicture is null when the file has no art, and
                            // decodeByteArray can return null for bytes it can't decode.
                            embeddedPicture?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                        } finally { release() }
                    }
                }.getOrNull()
            }
        }
    }
    // Copied into a local val so that the null check smart-casts; a delegated property can't be
    // smart-cast.
    val bitmap = art
    // Otherwise the colored tile is drawn, seeded with artist plus title, so a given song keeps
    // the same hue each time.
    if (bitmap != null) Image(bitmap.asImageBitmap(), null, modifier.clip(shape), contentScale = ContentScale.Crop)
    else CoverArt(song, song?.let { it.artist + it.title }.orEmpty(), modifier, shape, iconSize)
}
