/*
 * Defines a serializable row of number, date, narration, amount, balance and a side flag read from
 * dr_cr.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON lacking any key still decodes, with drCr falling back to "D".
 */
@Serializable
data class AdvanceRow(
    val id: Int = 0,
    val number: String = "",
    val date: String = "",
    val narration: String = "",
    @SerialName("dr_cr") val drCr: String = "D",
    val amount: Double = 0.0,
    val balance: Double = 0.0,
)
