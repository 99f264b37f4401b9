package com.solveria.books.api

import kotlinx.serialization.Serializable

/** One journal line: the ledger the voucher moves, and on which side. */
@Serializable
data class DraftJournalDto(val ledgerId: Int, val ledger: String, val amount: String, val side: String)
