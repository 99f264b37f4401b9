/*
 * Carries one register row as a serializable value; every field has a default, so fields absent
 * from decoded input come out as empty text or zero.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

/** One row of the Purchase Register. */
@Serializable
data class PurchaseRegisterRow(
    val number: String = "",
    val reference: String = "",
    val vtype: String = "",
    val date: String = "",
    val party: String = "",
    val gstin: String = "",
    val place: String = "",
    val taxable: Double = 0.0,
    val igst: Double = 0.0,
    val cgst: Double = 0.0,
    val sgst: Double = 0.0,
    val tax: Double = 0.0,
    val total: Double = 0.0,
) {
    /**
     * Computed from vtype on each read and has no backing field, so it is never serialized; an
     * exact, case-sensitive match only.
     */
    val isDebitNote: Boolean get() = vtype == "DEBIT_NOTE"
}
