package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Payroll ───────────────────────────────────────────────────────────────────

/** Payroll settings: pay-from account, deductions ledger, bank/cash accounts
 *  and advance accounts. Ids default to `0` and the lists to empty. */
@Serializable
data class PayrollConfig(
    val payfrom: Int = 0,
    val dedledger: Int = 0,
    @SerialName("bank_cash") val bankCash: List<PayrollAccount> = emptyList(),
    val advances: List<PayrollAccount> = emptyList(),
)
