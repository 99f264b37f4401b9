/*
 * Voucher rows for a from-to period; absent keys decode as empty.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class DayBookResponse(
    val from: String = "",
    val to: String = "",
    val rows: List<VoucherRow> = emptyList()
)
