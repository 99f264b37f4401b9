package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A share link for a voucher, with its token, URL and PDF URL. */
@Serializable
data class ShareLink(
    val id: Int = 0,
    @SerialName("voucher_id") val voucherId: Int = 0,
    @SerialName("ledger_id") val ledgerId: Int = 0,
    val token: String = "",
    val url: String = "",
    @SerialName("pdf_url") val pdfUrl: String = "",
)
