/*
 * Holds the JSON body for creating a voucher, a header plus item lines, with snake_case keys
 * mapped to properties and a default on every field so missing keys still decode.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When omitted, type becomes SALES, roundOff true, ids 0 and text fields empty.
 */
@Serializable
data class CreateVoucherRequest(
    @SerialName("type") val type: String = "SALES",
    @SerialName("ledger_id") val ledgerId: Int = 0,
    @SerialName("income_ledger_id") val incomeLedgerId: Int = 0,
    val date: String = "",
    val reference: String = "",
    @SerialName("place_of_supply") val placeOfSupply: String = "",
    @SerialName("round_off") val roundOff: Boolean = true,
    val narration: String = "",
    @SerialName("lines") val lines: List<Line> = emptyList(),
) {
    /**
     * Qty, rate and disc stay strings, defaulting to 1, 0 and 0, so decoding does no number
     * parsing.
     */
    @Serializable
    data class Line(
        @SerialName("item_id") val itemId: Int = 0,
        val qty: String = "1",
        val rate: String = "0",
        val disc: String = "0",
        val desc: String = "",
    )
}
