package com.solveria.books.api

import kotlinx.serialization.Serializable

/** P&L over a date range. */
@Serializable
data class ProfitLoss(
    val view: String = "pl",
    val from: String = "",
    val to: String = "",
    val rows: List<PLRow> = emptyList(),
    val income: Double = 0.0,
    val expense: Double = 0.0,
    val net: Double = 0.0
)
