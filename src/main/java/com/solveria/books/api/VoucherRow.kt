package com.solveria.books.api

import kotlinx.serialization.Serializable

/** One row of the vouchers register. */
@Serializable
data class VoucherRow(
    val id: Int,
    val vtype: String,
    val number: String = "",
    val date: String = "",
    val party: String = "",
    val narration: String = "",
    /** Counter ledgers shown under the row. */
    val against: String = "",
    // Two-sided amount: a debit column and a credit column, each carrying
    // its own total (0.0 when that side is empty). Defaults let a row that
    // lacks a column decode to empty instead of failing.
    val debit: Double = 0.0,
    val credit: Double = 0.0,
)
