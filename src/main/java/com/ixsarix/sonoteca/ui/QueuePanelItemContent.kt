/*
 * Draws one row of the play queue in a lazy list, with cover art, title, artist, up and down
 * buttons and a remove button. An instance holds the list, the player state and the view model, and each call takes an
 * index. Both the highlight and the actions go by that queue position, not by the song.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsarix.sonoteca.data.Song
import com.ixsarix.sonoteca.player.PlayerUiState

/**
 * Holds the values every row shares, so each call needs only the scope and an index.
 */
internal class QueuePanelItemContent(
    private val items: List<Song>,
    private val state: PlayerUiState,
    private val model: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
                                // i must be a valid index into items, or this lookup throws before
                                // anything is drawn.
                                val song = items[i]
                                // Only the row whose index equals state.queueIndex is highlighted;
                                // for example, queueIndex 2 marks the third row, and a value
                                // outside the list marks none.
                                val selected = i == state.queueIndex
                                // The background sits between the two paddings, so the highlight
                                // is inset 8dp from the sides and the content sits 6dp inside it;
                                // the click ripple uses the same 10dp shape.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 8.dp)
                                        .background(
                                            if (selected) SonoColors.hover else Color.Transparent,
                                            RoundedCornerShape(10.dp),
                                        )
                                        .sonoClickable(RoundedCornerShape(10.dp), QueueJumpAction(model, i))
                                        .padding(6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    CoverArt(song, Modifier.size(40.dp), RoundedCornerShape(6.dp), iconSize = 18.dp)
                                    // Weight 1f gives the text column the space left after the
                                    // cover and the button, so long text is ellipsized instead of
                                    // pushing the button out.
                                    Column(Modifier.weight(1f)) {
                                        // The current song's title also takes the accent color, a
                                        // second cue besides the background.
                                        Text(
                                            song.title,
                                            color = if (selected) SonoColors.accent2 else SonoColors.text,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        Text(
                                            song.artist,
                                            color = SonoColors.muted,
                                            fontSize = 12.sp,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                    // The bounds guards make "up" do nothing on the first row and
                                    // "down" do nothing on the last row.
                                    SIconButton(Icons.Rounded.KeyboardArrowUp, "Subir", { if (i > 0) model.move(i, i - 1) }, size = 36.dp, iconSize = 18.dp, tint = SonoColors.dim)
                                    SIconButton(Icons.Rounded.KeyboardArrowDown, "Bajar", { if (i < items.lastIndex) model.move(i, i + 1) }, size = 36.dp, iconSize = 18.dp, tint = SonoColors.dim)
                                    // Removal passes the row index, so it targets this queue
                                    // position rather than a song identity.
                                    SIconButton(
                                        Icons.Rounded.Close,
                                        "Quitar de la cola",
                                        onClick = QueueRemoveAction(model, i),
                                        size = 36.dp,
                                        iconSize = 18.dp,
                                        tint = SonoColors.dim,
                                    )
                                }
    }
}
