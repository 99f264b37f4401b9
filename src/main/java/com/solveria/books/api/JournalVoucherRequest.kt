/*
 * Carries a journal voucher's type, date, reference, narration and lines as serializable data.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding succeeds when any field is absent.
 */
@Serializable
data class JournalVoucherRequest(
    val type: String = "JOURNAL",
    val date: String = "",
    val reference: String = "",
    val narration: String = "",
    val lines: List<JournalLine> = emptyList(),
)
