/*
 * Serializable payload of three Double amounts, each zero when missing from decoded input.
 */
package com.solveria.books.api

import kotlinx.serialization.Serializable

@Serializable
data class Settlement(
    val total: Double = 0.0,
    val paid: Double = 0.0,
    val balance: Double = 0.0,
)
