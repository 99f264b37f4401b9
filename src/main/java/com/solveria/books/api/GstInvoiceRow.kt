/*
 * Holds one invoice row as a serializable record of text fields and three amounts.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills absent keys with empty text or zero.
 */
@Serializable
data class GstInvoiceRow(
    val number: String = "",
    val date: String = "",
    val party: String = "",
    val gstin: String = "",
    val taxable: Double = 0.0,
    val tax: Double = 0.0,
    val value: Double = 0.0,
)
