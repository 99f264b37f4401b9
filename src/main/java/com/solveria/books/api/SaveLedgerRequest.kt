/*
 * Request body for saving a ledger; every property has a default, so a payload missing any key
 * still decodes.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Opening balance and credit days are carried as strings, and three properties use snake_case
 * serial names.
 */
@Serializable
data class SaveLedgerRequest(
    val id: Int = 0,
    val name: String = "",
    @SerialName("group_id") val groupId: Int = 0,
    @SerialName("opening_bal") val openingBal: String = "0",
    val side: String = "D",
    val gstin: String = "",
    val phone: String = "",
    val email: String = "",
    val address: String = "",
    val state: String = "",
    @SerialName("credit_days") val creditDays: String = "0",
)
