/*
 * Same fields and defaults as DraftJournal: ledger id, ledger, text amount, side "D".
 */
package com.solveria.books.ui.screens

internal data class EditLeg(val ledgerId: Int = 0, val ledger: String = "", val amount: String = "", val side: String = "D")
