package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One stock item line.
 */
@Serializable
data class InventoryLine(
    @SerialName("stock_item_id") val stockItemId: Int = 0,
    @SerialName("item_name") val itemName: String = "",
    val qty: Double = 0.0,
    val rate: Double = 0.0,
    val amount: Double = 0.0,
    val desc: String = "",
    @SerialName("edit_rate") val editRate: Double = 0.0
)
