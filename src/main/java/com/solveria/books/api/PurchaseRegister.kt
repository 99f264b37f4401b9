/*
 * Serializable purchase register report holding a date range, its rows, and optional GST totals
 * for purchases, returns and net.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when any is absent; totals then stay null.
 */
@Serializable
data class PurchaseRegister(
    val view: String = "pr",
    val from: String = "",
    val to: String = "",
    val rows: List<PurchaseRegisterRow> = emptyList(),
    val purchases: GstTotals? = null,
    val returns: GstTotals? = null,
    val net: GstTotals? = null,
)
