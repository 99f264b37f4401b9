package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * One HSN summary line (one HSN code at one rate). Every field has a default.
 */
@Serializable
data class GstHsnRow(
    val hsn: String = "",
    val desc: String = "",
    val rate: Double = 0.0,
    val uqc: String = "",
    val qty: Double = 0.0,
    val taxable: Double = 0.0,
    val tax: Double = 0.0,
)
