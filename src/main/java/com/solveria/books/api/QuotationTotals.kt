package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so the no-argument form stands for an empty quotation.
 */
@Serializable
data class QuotationTotals(
    val taxable: Double = 0.0,
    val tax: Double = 0.0,
    val total: Double = 0.0,
)
