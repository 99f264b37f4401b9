/*
 * Models a quotation save payload for kotlinx.serialization; every property has a default, so any
 * key missing from the JSON decodes to 0, an empty string or no lines.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuotationSaveRequest(
    val id: Int = 0,
    val number: String = "",
    val date: String = "",
    @SerialName("ledger_id") val ledgerId: Int = 0,
    @SerialName("place_of_supply") val placeOfSupply: String = "",
    val reference: String = "",
    val narration: String = "",
    @SerialName("valid_until") val validUntil: String = "",
    val lines: List<Line> = emptyList(),
) {
    /**
     * Each entry in lines is an object whose item_id key maps onto stockItemId.
     */
    @Serializable
    data class Line(
        @SerialName("item_id") val stockItemId: Int = 0,
        val qty: Double = 0.0,
        val rate: Double = 0.0,
    )
}
