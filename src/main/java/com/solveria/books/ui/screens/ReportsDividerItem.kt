/*
 * Provides a lazy-list item that draws a single HorizontalDivider with its default settings.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

internal object ReportsDividerItem {
    val content: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
    }
}
