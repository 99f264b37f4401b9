/*
 * Provides a lazy-list item that shows the Purchase bills heading through SectionTitle.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object PrViewBillsTitleItem {
    val content: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Purchase bills")
    }
}
