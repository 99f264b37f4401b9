/*
 * Shows a lazy-list row with a muted note that nothing is outstanding on the date; the two leading
 * spaces indent it, since no padding modifier is set.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AgeViewNothingOutstandingItem {
    val content: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "  Nothing is outstanding on this date.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
