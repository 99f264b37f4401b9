/*
 * Lazy-list item that emits one Material 3 HorizontalDivider with default parameters, the same
 * body as ExpensesDividerItem.
 */
package com.solveria.books.ui.screens

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.HorizontalDividerItem() {
    HorizontalDivider()
}
