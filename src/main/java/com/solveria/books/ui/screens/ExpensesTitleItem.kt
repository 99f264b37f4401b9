/*
 * Lazy-list item that renders the fixed section title "Expenses" through SectionTitle.
 */
package com.solveria.books.ui.screens

import androidx.compose.runtime.Composable

@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.ExpensesTitleItem() {
    SectionTitle("Expenses")
}
