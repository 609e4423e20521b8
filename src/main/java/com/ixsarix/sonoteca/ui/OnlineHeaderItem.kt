/*
 * Draws the scrollable top of the online screen as one lazy-list item: a gradient box holding a
 * greeting row, a title, a search field and, optionally, filter pills and a quota line. All input
 * state lives on the view model. The field reads and writes vm.onQuery, and clearing it also
 * empties vm.onResults and vm.onError. Submitting hands the text to goLink when looksLikeLink is
 * set, and otherwise runs vm.onlineSearch. Filter pills write vm.onFilter and rerun the search
 * only when there is a real text query.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsarix.sonoteca.R
import com.ixsarix.sonoteca.online.OnlineFilter

/** Cabecera scrolleable: logo + saludo, cuota de gratis, buscador y chips de filtro. */
@Composable
internal fun LazyItemScope.OnlineHeaderItem(
    pad: Dp,
    vm: AppViewModel,
    looksLikeLink: Boolean,
    focus: FocusManager,
    showFilters: Boolean,
    left: Int?,
    onSettings: (() -> Unit)?,
    online: State<Boolean>,
    voice: Boolean,
) = Box(
    // The gradient fades from accent at 55% alpha through accent2 at 18% to transparent, so the
    // header melts into whatever is drawn below it.
        Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(
                listOf(SonoColors.accent.copy(.55f), SonoColors.accent2.copy(.18f), Color.Transparent))),
    ) {
        Column(
            Modifier.padding(start = pad, top = 16.dp, end = pad, bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Image(painterResource(R.drawable.ic_logo), null, Modifier.size(34.dp))
                // Collecting the profile as state makes the greeting recompose whenever the
                // account profile changes.
                val profile by vm.account.profile.collectAsState()
                // A firstName of "Ana" gives ", Ana"; a null profile or null firstName gives "",
                // so the greeting stands alone.
                val name = profile?.firstName?.let { ", $it" }.orEmpty()
                Text("${greeting()}$name", modifier = Modifier.weight(1f),
                    color = Color.White.copy(.85f), fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Reading online.value here ties the chip to connectivity, swapping between the
                // two chips on each change.
                if (online.value) Chip("Sin anuncios", SonoColors.ok)
                else Chip("Sin internet", SonoColors.warn, icon = Icons.Rounded.CloudOff)
                // The settings button exists only when a callback was supplied.
                if (onSettings != null) {
                    SIconButton(Icons.Rounded.Settings, "Ajustes", onSettings,
                        size = 40.dp)
                }
            }

            Text("¿Qué quieres escuchar?", modifier = Modifier.padding(top = 14.dp, bottom = 14.dp),
                fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 34.sp)

            // The keys make the lambda rebuild when link detection changes; without them a stale
            // looksLikeLink could send a pasted link to the text search. The search branch clears
            // focus first so the keyboard hides before results arrive.
            val search: KeyboardActionScope.() -> Unit = remember(looksLikeLink, focus, vm) {
                {
                    if (looksLikeLink) goLink(focus, vm)
                    else { focus.clearFocus(); vm.onlineSearch() }
                }
            }
            OutlinedTextField(
                value = vm.onQuery,
                onValueChange = remember(vm) { { q: String -> vm.onQuery = q; if (q.isBlank()) { vm.onResults = emptyList(); vm.onError = null } } },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Artista, canción, álbum… o pega un link") },
                leadingIcon = { Icon(Icons.Rounded.Search, null) },
                trailingIcon = OnlineScreenRowContent(voice, vm, focus),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = search),
                singleLine = true, shape = RoundedCornerShape(28.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White.copy(.1f), unfocusedContainerColor = Color.White.copy(.1f),
                    focusedBorderColor = SonoColors.accent2, unfocusedBorderColor = Color.White.copy(.15f)),
            )

            if (showFilters) {
                Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // Builds one pill per OnlineFilter entry, in the enum's declaration order.
                    OnlineFilter.entries.forEach { f ->
                        val on = remember(vm, f, looksLikeLink) {
                            {
                                // Tapping the filter that is already selected does nothing, so it
                                // never triggers a repeat search.
                                if (vm.onFilter != f) {
                                    vm.onFilter = f
                                    // With query "rock", switching filter runs a fresh search.
                                    // With a pasted link or a blank query, only the filter is
                                    // stored.
                                    if (vm.onQuery.isNotBlank() && !looksLikeLink) vm.onlineSearch()
                                }
                            }
                        }
                        FilterPill(f.label, selected = vm.onFilter == f, onClick = on)
                    }
                }
            }

            // The quota line appears whenever left is non-null, including zero.
            left?.let { QuotaLine(vm, it) }
        }
    }
