/*
 * Carries one row of text labels and six amounts as a kotlinx.serialization value; each of its
 * nine fields defaults to empty text or zero.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the four opening and trans amounts use SerialName to map to snake_case keys, and any key
 * missing on decode takes its default.
 */
@Serializable
data class TBRow(
    val name: String = "",
    val group: String = "",
    val nature: String = "",
    @SerialName("opening_dr") val openingDr: Double = 0.0,
    @SerialName("opening_cr") val openingCr: Double = 0.0,
    @SerialName("trans_dr") val transDr: Double = 0.0,
    @SerialName("trans_cr") val transCr: Double = 0.0,
    val dr: Double = 0.0,
    val cr: Double = 0.0,
)
