/*
 * Holds a settings payload in which every section is nullable and may be left out.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take their null defaults instead of causing an error.
 */
@Serializable
data class SaveSettingsRequest(
    val company: CompanyProfile? = null,
    val upi: Upi? = null,
    val bank: Bank? = null,
    val terms: String? = null,
    val declaration: String? = null,
    val extra: List<String>? = null,
)
