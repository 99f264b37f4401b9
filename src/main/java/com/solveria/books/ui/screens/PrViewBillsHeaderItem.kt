/*
 * Emits one lazy-list row by calling Line with the labels Supplier, Bill · date, Tax and Total,
 * passing true as the last argument.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object PrViewBillsHeaderItem {
    // Header row of the purchase bills table.
    val content: @Composable LazyItemScope.() -> Unit = {
        Line(
            "Supplier",
            "Bill · date",
            listOf(
                "Tax",
                "Total",
            ),
            true,
        )
    }
}
