/*
 * Serializable voucher rows with from, to and status strings; an absent status decodes as "all".
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class VoucherList(
    val from: String = "", val to: String = "", val status: String = "all",
    val rows: List<VoucherRow> = emptyList(),
)
