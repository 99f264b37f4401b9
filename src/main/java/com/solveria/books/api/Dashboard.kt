/*
 * Dashboard totals decoded from JSON with kotlinx.serialization; snake_case keys map to properties
 * through SerialName.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode as zero or empty defaults.
 */
@Serializable
data class Dashboard(
    val month: String = "",
    @SerialName("sales_month") val salesMonth: Double = 0.0,
    @SerialName("invoices_month") val invoicesMonth: Int = 0,
    val receivable: Double = 0.0,
    val payable: Double = 0.0,
    @SerialName("cash_bank") val cashBank: Double = 0.0
)
