package com.solveria.books.api

import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A quotation in the list. Only id is required; missing keys decode as empty or zero.
 */
@Serializable
data class QuotationRow(
    val id: Int,
    val number: String = "",
    val date: String = "",
    @SerialName("valid_until") val validUntil: String = "",
    val party: String = "",
    val notes: String = "",
    val total: Double = 0.0,
) {
    /** The valid-until date when one is set, else the quotation date. */
    val effectiveDate: String get() = validUntil.ifBlank { date }

    val totalAmount: Double get() = total

    /** The total in rupees with grouping and two decimals, e.g. ₹1,234.50. */
    val formattedTotal: String get() = "₹" + String.format(Locale.US, "%,.2f", total)
}
