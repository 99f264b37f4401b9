/*
 * Groups company, UPI, bank, text and series settings into one value that kotlinx.serialization
 * can encode and decode.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any key, and Settings()
 * builds an empty record.
 */
@Serializable
data class Settings(
    val company: CompanyProfile = CompanyProfile(),
    val upi: Upi = Upi(),
    val bank: Bank = Bank(),
    val terms: String = "",
    val declaration: String = "",
    val extra: List<String> = emptyList(),
    val extraFields: List<String> = emptyList(),
    val series: List<SeriesInfo> = emptyList(),
)
