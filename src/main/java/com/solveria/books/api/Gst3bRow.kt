package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * GSTR-3B table 3.1 outward taxable supplies. Every field has a default.
 */
@Serializable
data class Gst3bRow(
    val taxable: Double = 0.0,
    val igst: Double = 0.0,
    val cgst: Double = 0.0,
    val sgst: Double = 0.0,
    val value: Double = 0.0,
)
