/*
 * Draws the top row of the settings screen inside a lazy staggered grid item. The row holds a back
 * button, which asks the view model to go back, and a large bold title after it. The row sits 12
 * dp below the item's top edge and centers both children vertically.
 */
package com.ixsarix.sonoteca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

/** Header row of the settings screen with a back button and the title. */
@Composable
internal fun LazyStaggeredGridItemScope.SettingsScreenItem(vm: AppViewModel) {
    Row(modifier = Modifier.padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The button only calls vm.back(); what going back means is left to vm.
        SIconButton(
            icon = Icons.AutoMirrored.Rounded.ArrowBack,
            desc = "Volver",
            onClick = {
                vm.back()
            }
        )
        // The 6 dp start padding keeps the title apart from the button, because the row's Start
        // arrangement adds no spacing.
        Text(
            text = "Ajustes",
            modifier = Modifier.padding(start = 6.dp),
            fontSize = 30.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
