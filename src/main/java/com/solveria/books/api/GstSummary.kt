/*
 * Serializable summary for a gst view over a from–to range, holding amount totals, b2b, b2c and
 * hsn row lists, and optional gstr3b and itc sections.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing fields, and gstr3b and itc stay null
 * unless supplied.
 */
@Serializable
data class GstSummary(
    val view: String = "gst",
    val from: String = "",
    val to: String = "",
    val tab: String = "gstr1",
    val taxable: Double = 0.0,
    val tax: Double = 0.0,
    val igst: Double = 0.0,
    val cgst: Double = 0.0,
    val sgst: Double = 0.0,
    val value: Double = 0.0,
    val b2b: List<GstInvoiceRow> = emptyList(),
    val b2c: List<GstInvoiceRow> = emptyList(),
    val hsn: List<GstHsnRow> = emptyList(),
    val gstr3b: Gst3bRow? = null,
    val itc: GstItc? = null,
)
