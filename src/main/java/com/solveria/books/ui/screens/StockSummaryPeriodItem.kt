/*
 * Shows the stock summary's from and to bounds as a period header inside a lazy list item.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solveria.books.api.StockSummary

private class StockSummaryPeriodItem(
    private val summary: StockSummary
) {
    @Composable
    internal operator fun invoke(lazyItemScope: LazyItemScope) {
        Period(summary.from, summary.to)
    }
}
