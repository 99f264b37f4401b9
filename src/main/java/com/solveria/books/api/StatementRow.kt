package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One voucher on a ledger statement; balance is the running balance after this row. Only
 * voucherId is required.
 */
@Serializable
data class StatementRow(
    @SerialName("voucher_id") val voucherId: Int,
    val date: String = "",
    val number: String = "",
    val vtype: String = "",
    val narration: String = "",
    val debit: Double = 0.0,
    val credit: Double = 0.0,
    val balance: Double = 0.0,
)
