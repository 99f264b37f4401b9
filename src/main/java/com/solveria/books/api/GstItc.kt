/*
 * Carries purchase, return and net GST totals with purchase register rows; missing totals decode
 * as null and missing rows as an empty list.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class GstItc(
    val purchases: GstTotals? = null,
    val returns: GstTotals? = null,
    val net: GstTotals? = null,
    val rows: List<PurchaseRegisterRow> = emptyList(),
)
