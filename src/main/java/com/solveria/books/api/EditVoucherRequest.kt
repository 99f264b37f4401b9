/*
 * Describes a voucher-edit JSON payload made of header fields and nested lines, with snake_case
 * keys mapped by SerialName.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding accepts JSON that omits any key; for example, a missing
 * id yields 0.
 */
@Serializable
data class EditVoucherRequest(
    val id: Int = 0,
    val date: String = "",
    @SerialName("due_date") val dueDate: String = "",
    val reference: String = "",
    val narration: String = "",
    @SerialName("ledger_id") val ledgerId: Int = 0,
    @SerialName("income_ledger_id") val incomeLedgerId: Int = 0,
    @SerialName("place_of_supply") val placeOfSupply: String = "",
    @SerialName("round_off") val roundOff: Boolean = false,
    val lines: List<Line> = emptyList(),
) {
    /**
     * Quantity, rate and amount are kept as text, each defaulting to "0"; side defaults to "D".
     */
    @Serializable
    data class Line(
        @SerialName("item_id") val itemId: Int = 0,
        val qty: String = "0",
        val rate: String = "0",
        val desc: String = "",
        @SerialName("ledger_id") val ledgerId: Int = 0,
        val amount: String = "0",
        val side: String = "D",
    )
}
