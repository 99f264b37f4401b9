/*
 * Models one recent ledger row read by kotlinx.serialization; every field has a default, so
 * missing JSON keys still decode.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName keeps the JSON key "ledgerName" even if the property is renamed.
 */
@Serializable
data class RecentRow(
    val id: Int = 0,
    val date: String = "",
    val type: String = "",
    val number: String = "",
    @SerialName("ledgerName")
    val ledgerName: String = "",
    val debit: Double = 0.0,
    val credit: Double = 0.0
)
