/*
 * Holds a serializable stock report: rows for a from/to span alongside one totals record, with
 * defaults so that absent keys still decode.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class StockSummary(
    val view: String = "st",
    val from: String = "",
    val to: String = "",
    val items: List<StockRow> = emptyList(),
    val totals: StockTotals = StockTotals(),
)
