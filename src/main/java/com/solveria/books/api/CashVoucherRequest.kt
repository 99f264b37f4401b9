/*
 * Carries the fields of a cash voucher as a kotlinx-serializable request body.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent JSON keys decode to blank strings, zero ids or amount "0".
 */
@Serializable
data class CashVoucherRequest(
    val type: String = "",
    @SerialName("from_id") val fromId: Int = 0,
    @SerialName("to_id") val toId: Int = 0,
    val amount: String = "0",
    val date: String = "",
    val reference: String = "",
    val narration: String = "",
    @SerialName("invoice_id") val invoiceId: Int = 0
)
