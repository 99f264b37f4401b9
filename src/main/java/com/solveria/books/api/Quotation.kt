/*
 * Bundles a quotation's header, lines and totals; every field has a default, so decoding accepts
 * input that leaves any of them out.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class Quotation(
    val voucher: QuotationHeader = QuotationHeader(),
    val items: List<QuotationLine> = emptyList(),
    val totals: QuotationTotals = QuotationTotals(),
)
