package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One voucher in the ageing detail. */
@Serializable
data class AgeRow(
    @SerialName("voucher_id") val voucherId: Int = 0,
    val number: String = "",
    val date: String = "",
    val due: String = "",
    val days: Int = 0,
    val bucket: String = "",
    val party: String = "",
    @SerialName("party_id") val partyId: Int = 0,
    val phone: String = "",
    val balance: Double = 0.0,
)
