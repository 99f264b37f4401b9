package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One leg of a double-entry transaction. The amount is carried as a string.
 */
@Serializable
data class JournalLine(
    @SerialName("ledger_id") val ledgerId: Int = 0,
    val amount: String = "0",
    val side: String = "D"
)
