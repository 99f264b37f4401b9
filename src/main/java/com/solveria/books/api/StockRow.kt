/*
 * Holds one stock line, with its item, unit, inward and outward quantities, and closing quantity
 * and value, for kotlinx serialization.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, only item_id is required; any other absent field takes its default, either an
 * empty string or 0.0.
 */
@Serializable
data class StockRow(
    @SerialName("item_id") val itemId: Int,
    val name: String = "",
    val unit: String = "",
    val inward: Double = 0.0,
    val outward: Double = 0.0,
    @SerialName("closing_qty") val closingQty: Double = 0.0,
    @SerialName("closing_value") val closingValue: Double = 0.0,
)
