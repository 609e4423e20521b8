/*
 * Renders the header item of a download list in a lazy list. It shows a select-all checkbox with
 * the title and counts, a playlist toggle for titled audio, and then either a cancel button or a
 * start button. Selection and the playlist flag are written straight onto the view model, so
 * changes made here are what startDownload later works from. While a download runs, every control
 * that would change its inputs is disabled.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixsarix.sonoteca.core.plan.MediaKind
import com.ixsarix.sonoteca.download.Analysis
import com.ixsarix.sonoteca.download.DlEntry
import com.ixsarix.sonoteca.download.DownloadState
import com.ixsarix.sonoteca.util.plural

/**
 * The body runs inside with(vm), so dlPicked, dlKind, dlMakePlaylist, dlQuality, downloads, toast
 * and startDownload are view-model members. The caller supplies allPicked; it is not derived from
 * dlPicked here.
 */
@Composable
        internal fun LazyItemScope.DownloadItem(
            pad: Dp, analysis: Analysis, vm: AppViewModel, dl: State<DownloadState>,
            allPicked: Boolean, entries: List<DlEntry>, online: State<Boolean>,
        ): Unit = with(vm) {
            Column(
                Modifier.padding(horizontal = pad, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Checking selects the id of every entry and unchecking clears the set. For
                    // example, entries with ids 1, 2, 3 give {1, 2, 3}. Duplicate ids collapse in
                    // the set, so the picked count can be lower than entries.size.
                    Checkbox(
                        checked = allPicked,
                        onCheckedChange = {
                            dlPicked = if (it) entries.map { e -> e.id }.toSet() else emptySet()
                        },
                        enabled = !dl.value.running,
                    )
                    Column(Modifier.weight(1f)) {
                        // With no analysis title, it falls back to a generic label chosen by
                        // dlKind.
                        Text(
                            analysis.title ?: (if (dlKind == MediaKind.VIDEO) "Video" else "Canción"),
                            fontWeight = FontWeight.Bold, fontSize = 18.sp,
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                        // Shows the total entry count through plural next to dlPicked.size. For
                        // example, 5 entries with 2 picked shows the pluralized 5 followed by "2
                        // seleccionados".
                        Text(
                            "${plural(entries.size, "elemento", "elementos")} · " +
                                    "${dlPicked.size} seleccionados",
                            color = SonoColors.muted, fontSize = 13.sp,
                        )
                    }
                }
                // Playlist toggle
                if (analysis.title != null && dlKind == MediaKind.AUDIO) {
                    // The whole row toggles the playlist flag, not just the checkbox.
                    Row(
                        Modifier.sonoClickable {
                            // The running check stops a row tap from flipping the flag
                            // mid-download, which matches the disabled checkbox.
                            if (!dl.value.running) dlMakePlaylist = !dlMakePlaylist
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = dlMakePlaylist,
                            onCheckedChange = { dlMakePlaylist = it },
                            enabled = !dl.value.running,
                        )
                        Text(
                            "Crear playlist “${analysis.title}”",
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                if (dl.value.running) {
                    // Cancels through downloads and shows a toast. The start button returns once
                    // dl.value.running becomes false.
                    OutlineButton("Cancelar descarga", { downloads.cancel(); toast("Cancelando…") })
                } else {
                    val q = dlQuality()
                    // The label picks MP4 or MP3 by dlKind and adds the quality label from
                    // dlQuality(). The button is enabled only when at least one entry is picked
                    // and online.value is true.
                    GradientButton("Descargar ${if (dlKind == MediaKind.VIDEO) "MP4" else "MP3"} · ${q.label}",
                        { startDownload() }, Modifier, Icons.Rounded.Download,
                        enabled = dlPicked.isNotEmpty() && online.value,
                    )
                }
            }
        }
