/*
 * Carries trial balance rows and totals for a from–to period, decoded from JSON.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * Totals reuse the row type used for each line.
 */
@Serializable
data class TrialBalance(
    val view: String = "tb",
    val from: String = "",
    val to: String = "",
    val rows: List<TBRow> = emptyList(),
    val totals: TBRow = TBRow(""),
)
