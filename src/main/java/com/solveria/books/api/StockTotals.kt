/*
 * Carries serializable stock totals (inward, outward, closing quantity and closing value), each
 * defaulting to zero.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the two closing fields to snake_case JSON keys, while inward and outward keep
 * their property names.
 */
@Serializable
data class StockTotals(
    val inward: Double = 0.0,
    val outward: Double = 0.0,
    @SerialName("closing_qty") val closingQty: Double = 0.0,
    @SerialName("closing_value") val closingValue: Double = 0.0,
)
