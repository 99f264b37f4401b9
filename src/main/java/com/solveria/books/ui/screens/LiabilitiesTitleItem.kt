/*
 * Lazy-list item that renders the fixed section title "Liabilities" through SectionTitle.
 */
package com.solveria.books.ui.screens

import androidx.compose.runtime.Composable

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.LiabilitiesTitleItem() {
    SectionTitle("Liabilities")
}
