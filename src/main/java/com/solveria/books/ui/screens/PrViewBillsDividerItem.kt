/*
 * Provides a lazy-list item that draws one HorizontalDivider with its default thickness and color.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

internal object PrViewBillsDividerItem {
    val content: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
    }
}
