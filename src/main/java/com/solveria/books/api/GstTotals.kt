/*
 * Holds GST amounts as Doubles; each defaults to 0.0, so keys missing when decoding read as zero.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class GstTotals(
    val taxable: Double = 0.0,
    val tax: Double = 0.0,
    val igst: Double = 0.0,
    val cgst: Double = 0.0,
    val sgst: Double = 0.0,
    val value: Double = 0.0,
)
