/*
 * Shows a muted one-line lazy-list row saying a period has no purchase bills.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object PrViewNoBillsItem {
    /**
     * The two leading spaces in the text give a slight indent, since no padding modifier is
     * applied.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "  No purchase bills in this period.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
