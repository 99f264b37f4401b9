/*
 * Holds one register entry as a serializable value, with text fields and Double amounts.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding accepts input that omits any key.
 */
@Serializable
data class RegisterRow(
    val id: Int = 0,
    val vtype: String = "",
    val number: String = "",
    val reference: String = "",
    val date: String = "",
    val party: String = "",
    val narration: String = "",
    val against: String = "",
    val debit: Double = 0.0,
    val credit: Double = 0.0,
    val total: Double = 0.0,
    val paid: Double = 0.0,
    val balance: Double = 0.0,
)
