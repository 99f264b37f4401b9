/*
 * Draft entry of ledger id, ledger, text amount and side, defaulting to "D".
 */
package com.solveria.books.ui.screens

internal data class DraftJournal(
    val ledgerId: Int = 0, val ledger: String = "", val amount: String = "", val side: String = "D",
)
