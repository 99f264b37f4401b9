package com.solveria.books.api

import kotlinx.serialization.Serializable

/** One item line: the item and its quantity / rate / discount, as typed. */
@Serializable
data class DraftLineDto(
    val itemId: Int,
    val name: String,
    val gstRate: Double,
    val qty: String,
    val rate: String,
    val disc: String,
)
