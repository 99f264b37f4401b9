/*
 * Serializable update result; fields missing from decoded input become false and 0.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class CompanyUpdated(
    val updated: Boolean = false,
    val id: Int = 0,
)
