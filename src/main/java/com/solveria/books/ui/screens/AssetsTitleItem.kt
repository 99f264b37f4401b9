/*
 * Lazy-list item that renders the fixed section title "Assets" through SectionTitle.
 */
package com.solveria.books.ui.screens

import androidx.compose.runtime.Composable

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.AssetsTitleItem() {
    SectionTitle("Assets")
}
