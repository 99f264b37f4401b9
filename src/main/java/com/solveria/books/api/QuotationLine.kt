package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One item line of a quotation: the quoted qty and rate with the amount and GST they give.
 * Every field has a default, so missing keys decode as empty or zero.
 */
@Serializable
data class QuotationLine(
    @SerialName("item_id") val stockItemId: Int = 0,
    val name: String = "",
    val qty: Double = 0.0,
    val rate: Double = 0.0,
    val amount: Double = 0.0,
    val tax: Double = 0.0,
)
