package com.solveria.books.ui.screens

import kotlin.math.round

// One stock line in the voucher editor; amount = qty × rate, rounded to two decimals.
internal data class EditLine(
    val itemId: Int, val name: String, val gstRate: Double,
    val qty: String, val rate: String, val desc: String,
) {
    /** Unparsable fields count as 0, as in DraftLine. */
    val amount: Double get() = round((qty.toDoubleOrNull() ?: 0.0) * (rate.toDoubleOrNull() ?: 0.0) * 100) / 100.0
}
