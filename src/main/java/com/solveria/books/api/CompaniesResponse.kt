/*
 * Decodes a required user plus a companies list that defaults to empty when absent.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class CompaniesResponse(
    val user: User,
    val companies: List<Company> = emptyList()
)
