/*
 * Declares a kotlinx-serializable payload for saving an item, using snake_case JSON keys for its
 * multi-word fields.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when keys are absent; both rates are
 * strings defaulting to "0".
 */
@Serializable
data class SaveItemRequest(
    val id: Int = 0,
    val name: String = "",
    val hsn: String = "",
    @SerialName("gst_rate") val gstRate: String = "0",
    @SerialName("sale_rate") val saleRate: String = "0",
    @SerialName("unit_id") val unitId: Int = 0,
    @SerialName("stock_group_id") val stockGroupId: Int = 0
)
