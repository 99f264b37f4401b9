package com.solveria.books.api

import kotlinx.serialization.Serializable

// One worker's payroll row: pay figures plus attendance counts, and an optional booked snapshot.

@Serializable
data class PayrollRow(
    val id: Int,
    val name: String = "",
    val salary: Double = 0.0,
    val absent: Double = 0.0,
    val owed: Double = 0.0,
    val deduction: Double = 0.0,
    val net: Double = 0.0,
    val att: String = "",
    val cnt: PayrollCounts = PayrollCounts(),
    val booked: PayrollBooked? = null,
)
