/*
 * Emits a lazy-list row through Line with Description, an empty second label, and Taxable and Tax
 * columns, passing true as the flag.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object PrViewPeriodTotalsHeaderItem {
    // Header row of the period totals table.
    val content: @Composable LazyItemScope.() -> Unit = {
        Line(
            "Description",
            "",
            listOf(
                "Taxable",
                "Tax",
            ),
            true,
        )
    }
}
