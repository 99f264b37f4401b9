/*
 * Describes a voucher record that kotlinx.serialization reads from and writes to JSON. Snake_case
 * keys such as due_date map to camelCase properties.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails without it. A missing party_details or settlement
 * decodes to null, missing lists decode to empty, and other missing fields take their empty, zero
 * or false defaults.
 */
@Serializable
data class Voucher(
    val id: Int,
    val vtype: String = "",
    val number: String = "",
    val date: String = "",
    @SerialName("due_date") val dueDate: String = "",
    @SerialName("ledger_id") val ledgerId: Int = 0,
    @SerialName("income_ledger_id") val incomeLedgerId: Int = 0,
    @SerialName("round_off") val roundOff: Boolean = false,
    val party: String = "",
    @SerialName("party_details") val partyDetails: Party? = null,
    val narration: String = "",
    val reference: String = "",
    @SerialName("place_of_supply") val placeOfSupply: String = "",
    val against: String = "",
    val settlement: Settlement? = null,
    val accounting: List<AccountingLine> = emptyList(),
    val inventory: List<InventoryLine> = emptyList(),
    @SerialName("invoice_url") val invoiceUrl: String = "",
    @SerialName("print_url") val printUrl: String = "",
)
