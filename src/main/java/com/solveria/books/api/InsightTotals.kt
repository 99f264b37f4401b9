/*
 * Holds six money totals that kotlinx.serialization reads from and writes to JSON.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each total defaults to 0.0 when its key is missing; net is stored as given, not computed from
 * sales and expenses.
 */
@Serializable
data class InsightTotals(
    val sales: Double = 0.0,
    val expenses: Double = 0.0,
    val net: Double = 0.0,
    val receivable: Double = 0.0,
    val payable: Double = 0.0,
    @SerialName("cashBank")
    val cashBank: Double = 0.0,
)
