/*
 * Provides a lazy-list item that draws one default HorizontalDivider, the same body as
 * ReportsDividerItem, in its own object.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

internal object ReportsDividerItemSecond {
    val content: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
    }
}
