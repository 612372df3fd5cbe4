/*
 * Draws one horizontally scrolling row of provider chips, all tied to the single selectedPd state,
 * then a small gap below it.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.PdRowItem(selectedPd: MutableState<String>) {
            LazyRow(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Builds an AllProviderChipItem and calls its invoke() with it as receiver, so it
                // always sits ahead of the platform chips.
                item { with(AllProviderChipItem(selectedPd)) { invoke() } }
                // Each PD_PLATFORMS entry destructures into a name and a label; a chip counts as
                // selected only when its name equals selectedPd.value, and its click gets that
                // name.
                items(PD_PLATFORMS) { (name, label) ->
                    ProviderChip(label, selectedPd.value == name, SelectProviderClick(name, selectedPd))
                }
            }
            Spacer(Modifier.height(4.dp))
}
