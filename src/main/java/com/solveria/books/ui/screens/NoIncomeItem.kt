/*
 * Lazy-list item that shows the fixed text "No income recorded." in the theme's onSurfaceVariant
 * color.
 */
package com.solveria.books.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.NoIncomeItem() {
    // The leading spaces are part of the string and indent the message.
    Text("  No income recorded.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}
