/*
 * Draws the library's top row: a logo, the "Tu biblioteca" heading and an add button that sets the
 * shared creating flag to true. The row reads no state while drawing and only writes creating,
 * leaving the reaction to whoever reads that flag. Its horizontal padding comes from pad, so it
 * lines up with the other library rows built with the same value.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsarix.sonoteca.R

/**
 * pad is a plain number turned into dp at use; creating is the same MutableState the library list
 * holds.
 */
@Composable
internal fun LazyItemScope.LibraryHeaderItem(pad: Float,
    creating: MutableState<Boolean>) {
    
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = pad.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A null content description marks the logo as decorative for accessibility
            // services, since the heading beside it already names the screen.
            Image(
                painterResource(R.drawable.ic_logo),
                null,
                modifier = Modifier.size(36.dp)
            )
            // Weight 1f gives the heading all the width left after the logo and button, which
            // pushes the button to the row's end.
            Text(
                "Tu biblioteca", modifier = Modifier.weight(1f),
                fontSize = 24.sp, fontWeight = FontWeight.ExtraBold
            )
            // The click only sets creating to true; nothing here sets it back to false.
            SIconButton(
                Icons.Rounded.Add,
                "Crear playlist",
                { creating.value = true }
            )
        }
    
}
