/*
 * Shows an explanatory lazy-list row in small muted text, padded 16 dp on each side and 12 dp top
 * and bottom, saying that reverse charge and imports are left out.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object PrViewGstr2bNoteItem {
    /**
     * The text also tells the user to match the figures against GSTR-2B before filing, and its two
     * leading spaces add a small indent.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "  The same numbers as GST → Inward & ITC. Reverse charge and imports are not tracked here; match against your GSTR-2B on the GST portal before filing.",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
