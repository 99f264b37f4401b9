/*
 * Draws the closing-value footer of the stock summary: a divider, then one bold line with an empty
 * sub-label and the formatted closing total as its only amount.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import com.solveria.books.api.StockSummary
import com.solveria.books.ui.money

private class StockClosingValueItem(
    private val summary: StockSummary
) {
    @Composable
    internal operator fun invoke(lazyItemScope: LazyItemScope) {
        HorizontalDivider()
        Line(
            label = "Closing value",
            sub = "",
            amounts = listOf(money(summary.totals.closingValue)),
            bold = true
        )
    }
}
