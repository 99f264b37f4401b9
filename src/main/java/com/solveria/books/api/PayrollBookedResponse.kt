/*
 * Serializable result holding a booked count plus per-staff rows, with every field defaulting when
 * absent.
 */
package com.solveria.books.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PayrollBookedResponse(
    val booked: Int = 0,
    val rows: List<BookedRow> = emptyList(),
) {
    /**
     * Rows read the wire key staff_id into staffId.
     */
    @Serializable
    data class BookedRow(
        val id: Int = 0,
        @SerialName("staff_id") val staffId: Int = 0,
        val staff: String = "",
        val net: Double = 0.0,
    )
}
