package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A ledger line with its amount and debit/credit side (dr_cr, "C" by default). */
@Serializable
data class AccountingLine(
    @SerialName("ledger_id")
    val ledgerId: Int = 0,
    val ledger: String = "",
    val amount: Double = 0.0,
    @SerialName("dr_cr") val drCr: String = "C",
)
