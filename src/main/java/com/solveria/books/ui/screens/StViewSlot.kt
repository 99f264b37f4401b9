/*
 * Composable that hands the given StockSummary unchanged to StView, adding nothing else.
 */
package com.solveria.books.ui.screens

import androidx.compose.runtime.Composable
import com.solveria.books.api.StockSummary

@Composable
private fun StViewSlot(
    summary: StockSummary,
) {
    StView(summary)
}
