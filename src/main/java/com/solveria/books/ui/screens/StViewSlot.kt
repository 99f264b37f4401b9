package com.solveria.books.ui.screens

import androidx.compose.runtime.Composable

@Composable
private fun StViewSlot(
    summary: com.solveria.books.api.StockSummary,
) {
    // Passes the summary through unchanged and adds no layout of its own.
    StView(summary)
}
