/*
 * Renders the option at a lazy list index as a clickable list row with a title, an optional
 * subtitle, and a tap that passes the option to the pick callback.
 */
package com.solveria.books.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class PickerItemContent(
    private val items: List<PickOption>,
    private val onPick: (PickOption) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val option = items[index]
        ListItem(
            headlineContent = { PickerOptionTitle(option) },
            // The subtitle line is only shown when it has visible text.
            supportingContent = if (option.subtitle.isNotBlank()) {
                @Composable { PickerOptionSubtitle(option) }
            } else {
                // A null slot makes the row leave out its supporting line.
                null
            },
            modifier = Modifier.clickable(onClick = remember(onPick, option) { { onPick(option) } }),
        )
    }
}
