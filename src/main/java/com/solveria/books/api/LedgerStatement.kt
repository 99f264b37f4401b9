package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * One ledger's movements over [from]..[to]; the server echoes the period it used. A missing ledger
 * decodes as null.
 */
@Serializable
data class LedgerStatement(
    val ledger: Ledger? = null,
    val from: String = "",
    val to: String = "",
    val opening: Double = 0.0,
    val closing: Double = 0.0,
    val rows: List<StatementRow> = emptyList(),
)
