package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * A saved, unposted voucher: a snapshot of the entry form's state, including the picked
 * [party]/[nominal] Ledgers, the invoice lines and the journal lines.
 */
@Serializable
data class VoucherDraft(
    val type: String,                       // the voucher type this belongs to
    val savedAt: Long,
    val date: String = "",
    val narration: String = "",
    val reference: String = "",
    val party: Ledger? = null,
    val nominal: Ledger? = null,
    val lines: List<DraftLineDto> = emptyList(),
    val fromLedger: Ledger? = null,
    val toLedger: Ledger? = null,
    val amount: String = "",
    val invoiceId: Int = 0,
    val invoiceLabel: String = "",
    val journal: List<DraftJournalDto> = emptyList(),
) {
    /** True if the draft holds anything beyond its type, time and date. */
    fun hasContent(): Boolean =
        narration.isNotBlank() || reference.isNotBlank() || party != null || nominal != null ||
            lines.isNotEmpty() || fromLedger != null || toLedger != null || amount.isNotBlank() ||
            invoiceId != 0 || journal.isNotEmpty()
}
