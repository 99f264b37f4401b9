/*
 * Holds a quotation's header fields for kotlinx serialization; every property has a default, so
 * decoding accepts input missing any of them.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * Only validUntil is nullable.
 */
@Serializable
data class QuotationHeader(
    val id: Int = 0,
    val type: String = "QUOTATION",
    val number: String = "",
    val date: String = "",
    val ledgerId: Int = 0,
    val ledgerName: String = "",
    val reference: String = "",
    val narration: String = "",
    val validUntil: String? = null,
    val placeOfSupply: String = ""
)
