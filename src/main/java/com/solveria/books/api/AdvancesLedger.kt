package com.solveria.books.api

import kotlinx.serialization.Serializable

/** Which ledger is treated as Advances. */
@Serializable
data class AdvancesLedger(
    val advances_ledger: Int = 0,
)
