/*
 * Serializable set of payroll amounts held as Doubles, each decoding to zero when missing from the
 * input.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class PayrollTotals(
    val salary: Double = 0.0, val absent: Double = 0.0, val deduction: Double = 0.0,
    val net: Double = 0.0, val paid: Double = 0.0, val owed: Double = 0.0
)
