/*
 * Serializable record for one stock item, holding its tax, sale price, unit, group and
 * opening-stock figures, with the multi-word fields mapped to snake_case keys.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except id and name has a default, so decoded input may leave those keys out.
 */
@Serializable
data class StockItem(
    val id: Int,
    val name: String,
    val hsn: String = "",
    @SerialName("gst_rate") val gstRate: Double = 0.0,
    @SerialName("sale_rate") val saleRate: Double = 0.0,
    @SerialName("unit_id") val unitId: Int = 0,
    val unit: String = "",
    @SerialName("stock_group_id") val stockGroupId: Int = 0,
    @SerialName("op_qty") val opQty: Double = 0.0,
    @SerialName("op_rate") val opRate: Double = 0.0,
    val reorder: Double = 0.0
)
